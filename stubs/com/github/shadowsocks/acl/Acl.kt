// Stand-in for the shadowsocks ACL files (outside code): the custom-rules file holds
// Core.CUSTOM_RULES_USER_CONTENT.
package com.github.shadowsocks.acl

import android.content.Context
import com.github.shadowsocks.Core
import java.io.File

object Acl {
    const val CUSTOM_RULES = "custom-rules"

    fun getFile(id: String, context: Context): File = File(context.filesDir, "$id.acl").apply {
        // Unlike the real getFile, this also writes the file.
        if (id == CUSTOM_RULES) writeText(Core.CUSTOM_RULES_USER_CONTENT)
    }
}
