/*
 * Runs one command string in a new sh process and returns its exit code with its captured standard
 * output and error text. execute writes the command and an exit line to the shell's stdin, reads
 * both output streams to their end, and waits for the exit code. Afterwards it closes the streams
 * and destroys the process on both success and failure.
 */
package com.quamedex.floamenu.util

import android.util.Log
import java.io.BufferedReader
import java.io.Closeable
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import kotlin.concurrent.thread

/**
 * 执行 Shell 命令工具类
 */
object ShellUtils {

    private const val LOG_TAG = "DFDID_TAG"

    private val LINE_SEPARATOR = System.getProperty("line.separator")

    /**
     * 命令解析结果
     */
    data class CommandResult(
        val result: Int = -1,
        val successMsg: String = "",
        val errorMsg: String = "",
    ) {
        companion object {
            /**
             * Result -1 with empty messages; it is returned both for an empty command and for any
             * exception, so callers can't tell the two apart.
             */
            val EMPTY = CommandResult()
        }
    }

    /**
     * 运行 shell 命令
     */
    @JvmStatic
    fun execute(command: String): CommandResult {
        if (command.isEmpty()) {
            return CommandResult.EMPTY
        }
        var process: Process? = null
        var dos: DataOutputStream? = null
        var succReader: BufferedReader? = null
        var errReader: BufferedReader? = null
        try {
            process = Runtime.getRuntime().exec("sh")
            dos = DataOutputStream(process.outputStream)
            dos.write(command.toByteArray())
            dos.writeBytes(LINE_SEPARATOR)
            dos.flush()
            // The trailing exit makes sh terminate after the command, which ends stdout so that
            // readLines below returns.
            dos.writeBytes("exit$LINE_SEPARATOR")
            dos.flush()
            succReader = BufferedReader(InputStreamReader(process.inputStream, "UTF-8"))
            errReader = BufferedReader(InputStreamReader(process.errorStream, "UTF-8"))
            // Both streams are read while the shell runs (the error stream on its own thread), so
            // a full pipe can't block it; waitFor comes after.
            var errorMsg = ""
            val errThread = thread { errorMsg = errReader.readLines().joinToString(LINE_SEPARATOR) }
            // Output lines are rejoined with the platform separator, so a trailing newline is
            // dropped.
            val successMsg = succReader.readLines().joinToString(LINE_SEPARATOR)
            errThread.join()
            val exitCode = process.waitFor()
            Log.e(LOG_TAG, "执行结果: command=${command}, result=${exitCode}, successMsg=${successMsg}, errorMsg=${errorMsg}")
            Log.e(LOG_TAG, "successMsg=${successMsg}, errorMsg=${errorMsg}")
            return CommandResult(exitCode, successMsg, errorMsg)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "执行 %s 失败：$command")
            return CommandResult.EMPTY
        } finally {
            closeQuietly(dos)
            closeQuietly(succReader)
            closeQuietly(errReader)
            process?.destroy()
        }
    }

    /**
     * Swallows IOException on close so that a failure closing one stream doesn't stop the others
     * in the finally block.
     */
    private fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (_: IOException) {
        }
    }
}
