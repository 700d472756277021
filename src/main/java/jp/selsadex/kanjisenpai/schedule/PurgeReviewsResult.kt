/*
 * Holds the two counts produced by purgeReviews, in that call's order.
 */
package jp.selsadex.kanjisenpai.schedule

data class PurgeReviewsResult(
  val removedReviewCount: Int,
  val clearedReviewsCount: Int
)
