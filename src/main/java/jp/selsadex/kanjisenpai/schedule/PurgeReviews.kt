/*
 * Removes stale reviews, then clears added-but-not-studying list entries, and returns both counts.
 */
package jp.selsadex.kanjisenpai.schedule

import jp.selsadex.kanjisenpai.db.DaoProvider

fun DaoProvider.purgeReviews(): PurgeReviewsResult {
  val removed = reviewTable().removeStaleReviews()
  val cleared = studyListTable.clearAddedNotStudying()

  return PurgeReviewsResult(removed, cleared)
}
