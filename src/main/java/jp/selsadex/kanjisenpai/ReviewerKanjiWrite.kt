/*
 * Changes the default rule for kanji writing: three learning steps, HARD keeps the current step,
 * AGAIN steps back one, and a failed review relearns from the last step. onNew is inherited, so a
 * new item's first interval comes from ReviewerDefault's 20-second step, and only later steps use
 * this table. Review-phase intervals and ease updates are inherited unchanged.
 */
package jp.selsadex.kanjisenpai

class ReviewerKanjiWrite : ReviewerDefault() {
    companion object {
        private val learningSteps = intArrayOf(30, 3 * Review.MINUTE, Review.DAY)  // learning intervals
        val singleton: ReviewerKanjiWrite = ReviewerKanjiWrite()

        @JvmStatic
        fun main(args: Array<String>) {
            // The four GOODs give about 20 s, 3 min, 1 day, then REVIEW with 2 days. The first
            // AGAIN relearns at 1 day, the next two drop to 3 min and 30 s, the fourth stays at 30
            // s, and the final GOOD returns to 3 min.
            val p = Review()
            p.reviewer = ReviewerKanjiWrite()
            println(p)
            val answers = arrayOf(
                    Review.Answer.GOOD,
                    Review.Answer.GOOD,
                    Review.Answer.GOOD,
                    Review.Answer.GOOD,
                    Review.Answer.AGAIN,
                    Review.Answer.AGAIN,
                    Review.Answer.AGAIN,
                    Review.Answer.AGAIN,
                    Review.Answer.GOOD
            )
            for (i in answers.indices) {
                val answer = answers[i]
                p.review(answer)
                val d = p.nextDate
                System.out.format("[%02d] %5s -> %s\n", i, answer.toString(), p.toString())
            }
        }
    }

    /* Learning Phase */
    override fun onLearning(review: Review, answer: Review.Answer) {
        // stay on the same step when 'hard'ed
        if (answer == Review.Answer.HARD){
            // The interval is left as it was, though review() still re-measures nextDate from now.
            return
        }

        // step back when 'Again'ed
        if (answer == Review.Answer.AGAIN && review.learningStep > 0) {
            review.learningStep --
        }

        // advance forward when 'GOOD'ed
        if (answer == Review.Answer.GOOD) {
            review.learningStep ++
        }

        if (answer == Review.Answer.EASY || review.learningStep >= learningSteps.size) {
            advanceToReview(review)
        } else {
            review.setInterval(learningSteps[review.learningStep])
        }
    }

    public override fun setPhaseOnReviewAGAIN(review: Review) {
        // LEARNING <- REVIEW(failed)
        review.phase = Review.Phase.LEARNING // Relearn phase
        // relearning starts at the last learning step
        review.learningStep = learningSteps.size - 1
        review.setInterval(learningSteps[review.learningStep])
    }
}
