/*
 * Concrete StudyList that starts with an empty description and is not studying; toCache fills in
 * its fields.
 */
package jp.selsadex.kanjisenpai

class StudyListCache(): StudyList("", false)
