/*
 * Holds one kanji's text, readings and study metadata, with stroke shapes as SVG path strings, and
 * passes id and createTime up to BaseEntity. Equality and hashing are by content. Every field
 * declared here, including meaning, takes part, while id and createTime do not, so two rows with
 * different ids but the same data are equal.
 */
package jp.selsadex.kanjisenpai

import com.google.gson.annotations.SerializedName
import jp.selsadex.kanjisenpai.db.BaseEntity

class Kanji(
  id : Long,
  createTime : Long,

  @SerializedName("kanjiChar")
  val kanji : String,
  val onYomi : String,
  val kunYomi : String,
  val fourCorner : String = "",
  var frequency : Int = 0,
  var tags : String = "",
  var similar : String = "",
  var svgPath : Array<String> = arrayOf(),
  var grade : Int = 0,
  var jlptLevel : Int = 0,
  var strokeCount : Int = 0
) : BaseEntity(id, createTime) {
  /**
   * Declared outside the constructor, so it starts empty and must be assigned after creation, yet
   * equals and hashCode still include it.
   */
  var meaning = ""

  val kanjiChar : Char
    get() {
      return kanji[0]
    }

  override fun equals(other : Any?) : Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as Kanji
    return (
        kanji == other.kanji
            && onYomi == other.onYomi
            && kunYomi == other.kunYomi
            && fourCorner == other.fourCorner
            && frequency == other.frequency
            && tags == other.tags
            && similar == other.similar
            && svgPath.contentEquals(other.svgPath)
            && grade == other.grade
            && jlptLevel == other.jlptLevel
            && strokeCount == other.strokeCount
            && meaning == other.meaning
        )
  }

  override fun hashCode() : Int {
    var result = kanji.hashCode()
    result = 31 * result + onYomi.hashCode()
    result = 31 * result + kunYomi.hashCode()
    result = 31 * result + fourCorner.hashCode()
    result = 31 * result + frequency
    result = 31 * result + tags.hashCode()
    result = 31 * result + similar.hashCode()
    // contentHashCode hashes the array's elements, matching the contentEquals test in equals, so
    // equal path lists give equal hashes.
    result = 31 * result + svgPath.contentHashCode()
    result = 31 * result + grade
    result = 31 * result + jlptLevel
    result = 31 * result + strokeCount
    result = 31 * result + meaning.hashCode()
    return result
  }
}
