package jp.selsadex.kanjisenpai.util

/**
 * Wraps [exception] in a [Result.Failure] marker.
 */
inline fun failure(exception: Throwable): Any =
        Result.Failure(exception)
