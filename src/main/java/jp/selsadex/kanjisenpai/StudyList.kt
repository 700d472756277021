package jp.selsadex.kanjisenpai

import jp.selsadex.kanjisenpai.db.BaseEntity

open class StudyList(var description: String, var isStudying: Boolean): BaseEntity(0, 0) {

    enum class Type {
        VOCABULARY, AUDIO, SENTENCES, LICENSE
    }

    var source: String = ""
    var lang: String = ""
    var version: Int = 0
    var itemCount: Int = 0
    var mediaCount: Int = 0
    var sentenceCount: Int = 0
    var sku: String = ""
    var price: String = ""
    var priceAmountMicros: Long = 0
    var currency: String = ""
    var studyingSince: Long = 0
    var studyAspects: String? = null

    /**
     * Trailing empty lines are dropped, so a description ending in "##" yields no blank last line.
     */
    fun getDescriptionLines() = description.split(DESCRIPTION_SEPARATOR.toRegex()).dropLastWhile(String::isEmpty).toTypedArray()

    /**
     * Suffix checks come before the prefix check, so a "custom_" source ending in "_audio" is
     * AUDIO, not LICENSE.
     */
    val type: Type get() = when {
        source.endsWith("_audio") -> Type.AUDIO
        source.endsWith("_sentences") -> Type.SENTENCES
        source.startsWith("custom_") -> Type.LICENSE
        else -> Type.VOCABULARY
    }

    /**
     * An id of 0 is the value the BaseEntity constructor is given here, so only lists that have
     * been assigned an id count as available.
     */
    val isAvailable get() = id != 0L

    /**
     * Returns true unless this studyList is free content (sku == SKU_FREE_CONTENT) or user-created.
     */
    val isPremium: Boolean  get() = (sku != SKU_FREE_CONTENT && !source.startsWith(SKU_USER_CONTENT))

    val isUserCreated get() = source.startsWith(SKU_USER_CONTENT)

    /**
     * Swaps a trailing "_xx.ks" for "_audio", e.g. "n5_en.ks" becomes "n5_audio"; other sources
     * come back unchanged.
     */
    val audioSku: String get() = source.replace("_..\\.ks$".toRegex(), "_audio")

    val sentencesSku: String get() = source.replace("_..\\.ks$".toRegex(), "_sentences")

    /**
     * Equality and hashCode use only source, so a list and its cache copy with the same source are
     * equal. A null argument is not equal.
     */
    override fun equals(other: Any?): Boolean {
        other ?: return false
        return if (other !is StudyList) false else (source == other.source)
    }

    override fun hashCode() = source.hashCode()

    /**
     * Uses the first description line; an empty or all-separator description leaves no lines and
     * throws.
     */
    override fun toString() = "${this.getDescriptionLines()[0]} (${this.lang})"

    companion object {
        const val SKU_FREE_CONTENT = "FREE" // Free content always uses this sku
        const val SKU_USER_CONTENT = "USER" // Sources of user-created lists start with this prefix
        private const val DESCRIPTION_SEPARATOR = "##" // Indicates description lines separator
    }
}

fun StudyList.canDownload() = type != StudyList.Type.LICENSE

/**
 * Copies every persisted field except isStudying, which stays false as set by the StudyListCache
 * constructor.
 */
fun StudyList.toCache() = StudyListCache().let { studyListCache ->
    studyListCache.id = this.id
    studyListCache.timestamp = this.timestamp
    studyListCache.description = this.description
    studyListCache.version = this.version
    studyListCache.lang = this.lang
    studyListCache.itemCount = this.itemCount
    studyListCache.source = this.source
    studyListCache.sku = this.sku
    studyListCache.mediaCount = this.mediaCount
    studyListCache.sentenceCount = this.sentenceCount
    studyListCache.price = this.price
    studyListCache.priceAmountMicros = this.priceAmountMicros
    studyListCache.currency = this.currency
    studyListCache.studyingSince = this.studyingSince
    studyListCache.studyAspects = this.studyAspects
    studyListCache
}
