/*
 * Holds a kanji character and its stroke path strings. getKanjiSVG builds a KanjiSVG from them
 * once and caches it. Assigning path, or a different baseSize, clears that cache so the next call
 * rebuilds it.
 */
package jp.selsadex.kanjisenpai

private const val BASE_SIZE = 100 // Default base size of the kanji SVG
private const val DEFAULT_TOLERANCE = 2.5f // Default tolerance used to optimize raw strokes

/**
 * A Kanji stored as an array of stroke paths.
 */
class TargetKanji @JvmOverloads constructor(val kanji: Char, _path: Array<String>, baseSize: Int = BASE_SIZE) {

    var baseSize = baseSize
        set(value) {
            // Only a changed size clears the cache.
            if (value != field) {
                field = value
                _kanjiSVG = null
            }
        }

    var path = _path
        set(_path) {
            // Any assignment clears the cache. Editing the array's elements in place does not.
            field = _path
            _kanjiSVG = null
        }

    private var _kanjiSVG: KanjiSVG? = null

    fun getKanjiSVG(): KanjiSVG {
        if (_kanjiSVG == null) {
            val newKanjiSVG = KanjiSVG()
            newKanjiSVG.setBaseSize(this.baseSize)
            for (strokePath: String in path) newKanjiSVG.addStrokeFromPath(strokePath)
                _kanjiSVG = newKanjiSVG
        }
        return _kanjiSVG!!
    }

    @JvmOverloads
    fun getRawKanji(tolerance: Float = DEFAULT_TOLERANCE): RawKanji = RawKanji().also { rawKanji: RawKanji ->
        for (strokePath: String in path) rawKanji.strokes.add(getKanjiSVG().rawStrokeFromPath(strokePath).optimize(tolerance))
    }

    override fun toString() = kanji.toString()
}
