/*
 * Holds either a success value or a Failure wrapper in one untyped field; isSuccess and toString
 * tell them apart only by checking for Failure.
 */
package jp.selsadex.kanjisenpai.util

class Result<T>(
    @PublishedApi internal val value: Any?
) {
    val isSuccess: Boolean get() = value !is Failure

    override fun toString(): String = when (value) {
        is Failure -> value.toString() // "Failure($exception)"
        else -> "Success($value)"
    }

    companion object {
        fun <T> success(value: T) = Result<T>(value)
        /**
         * The package-qualified call is needed because a bare failure here would resolve to this
         * companion method and call itself.
         */
        fun <T> failure(exception: Throwable) = Result<T>(jp.selsadex.kanjisenpai.util.failure(exception))
    }

    class Failure(
        @JvmField
        val exception: Throwable
    ) {
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
        override fun hashCode(): Int = exception.hashCode()
        override fun toString(): String = "Failure($exception)"
    }
}
