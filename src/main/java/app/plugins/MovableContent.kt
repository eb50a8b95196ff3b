package app.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

/**
 * 把 [content] 包在以 [key] 为键的可移动组里：同一个 key 的内容被重用，不同 key 视作不同内容。
 */
@Composable
fun movableContent(key: Any, content: @Composable () -> Unit) {
    // Each key gets its own group. Changing key drops the old content's remembered state instead
    // of reusing it.
    key(key) {
        content()
    }
}
