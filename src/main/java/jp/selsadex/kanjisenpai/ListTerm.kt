package jp.selsadex.kanjisenpai

import jp.selsadex.kanjisenpai.db.BaseEntity

/**
 * Assignment of a term to a list
 */
open class ListTerm(
    /** ID of the list the term is in */
    var listid: Long,

    /** ID of the term in that list */
    var termid: Long,

    /** Time when the term was added to the list */
    var added: Long,

    var extra: String?
) : BaseEntity(0L, 0L)
