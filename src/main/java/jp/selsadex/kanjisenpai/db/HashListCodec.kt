/*
 * Room converters that store a string array as one "#"-joined string; splitting drops trailing
 * empty parts, so "a#b#" reads back as [a, b].
 */
package jp.selsadex.kanjisenpai.db

import android.text.TextUtils
import androidx.room.TypeConverter

class HashListCodec {
    @TypeConverter fun splitList(value: String): Array<String>
    {
        return value.split("#".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    }

    @TypeConverter fun joinList(value: Array<String>): String
    {
        return TextUtils.join("#", value)
    }
}
