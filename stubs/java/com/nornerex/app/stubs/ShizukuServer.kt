/*
 * Stand-in for the Shizuku server (see README), which these machines do not have. The console and the
 * tests hand it to Shizuku.onBinderReceived; it answers as a v13 server run as the shell user, grants
 * permission the way a user who accepts would, and runs each new process through the device stand-in.
 */
package com.nornerex.app.stubs

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.ShizukuApiConstants
import java.io.File
import java.util.concurrent.TimeUnit

class ShizukuServer : IShizukuService.Stub() {

    private var granted = false
    private var application: IShizukuApplication? = null

    /** Set by a request: the console then pauses and resumes MainActivity, as the dialog over it would. */
    @Volatile
    var dialogShown = false

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        this.application = application
        application.bindApplication(Bundle().apply {
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, SHELL_UID)
            putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, SHELL_CONTEXT)
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted)
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
        })
    }

    /** The user accepts every request. */
    override fun requestPermission(requestCode: Int) {
        dialogShown = true
        granted = true
        application?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
            putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true)
        })
    }

    override fun checkSelfPermission(): Boolean = granted

    override fun shouldShowRequestPermissionRationale(): Boolean = false

    override fun getVersion(): Int = ShizukuApiConstants.SERVER_VERSION

    override fun getUid(): Int = SHELL_UID

    override fun getSELinuxContext(): String = SHELL_CONTEXT

    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess {
        if (!granted) throw SecurityException("Shizuku permission not granted")
        return RemoteProcess(cmd, env, dir)
    }

    override fun checkPermission(permission: String?): Int = unsupported()
    override fun getSystemProperty(name: String?, defaultValue: String?): String = unsupported()
    override fun setSystemProperty(name: String?, value: String?): Unit = unsupported()
    override fun addUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int = unsupported()
    override fun removeUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int = unsupported()
    override fun exit(): Unit = unsupported()
    override fun attachUserService(binder: IBinder?, options: Bundle?): Unit = unsupported()
    override fun dispatchPackageChanged(intent: Intent?): Unit = unsupported()
    override fun isHidden(uid: Int): Boolean = unsupported()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?): Unit = unsupported()
    override fun getFlagsForUid(uid: Int, mask: Int): Int = unsupported()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int): Unit = unsupported()

    /**
     * The real Shizuku server answers these calls. Here each one throws.
     */
    private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the app, so not in the stand-in")

    /**
     * A real process on the device stand-in. Its output goes to files that are handed over once it has
     * ended, so a reader always gets all of it; its input is closed, as the app never writes to it.
     */
    private class RemoteProcess(cmd: Array<String>, env: Array<String>?, dir: String?) : IRemoteProcess.Stub() {
        private val out = File.createTempFile("shizuku", ".out").apply { deleteOnExit() }
        private val err = File.createTempFile("shizuku", ".err").apply { deleteOnExit() }
        private val process = ProcessBuilder(listOf("device-shell") + cmd).apply {
            env?.forEach { entry -> environment()[entry.substringBefore('=')] = entry.substringAfter('=') }
            dir?.let { directory(File(it)) }
            redirectInput(File("/dev/null"))
            redirectOutput(out)
            redirectError(err)
        }.start()

        // The real server gives a pipe into the command's input. Here anything written goes to
        // /dev/null.
        override fun getOutputStream(): ParcelFileDescriptor = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_WRITE_ONLY)
        override fun getInputStream(): ParcelFileDescriptor = whenEnded(out)
        override fun getErrorStream(): ParcelFileDescriptor = whenEnded(err)
        override fun waitFor(): Int = process.waitFor()
        override fun exitValue(): Int = process.exitValue()
        override fun destroy() = process.destroy()
        override fun alive(): Boolean = process.isAlive
        override fun waitForTimeout(timeout: Long, unit: String): Boolean = process.waitFor(timeout, TimeUnit.valueOf(unit))

        private fun whenEnded(file: File): ParcelFileDescriptor {
            process.waitFor()
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
    }

    private companion object {
        const val SHELL_UID = 2000
        const val SHELL_CONTEXT = "u:r:shell:s0"
    }
}
