package com.zalvevex.app.files

import android.app.job.JobParameters
import android.app.job.JobService
import kotlin.concurrent.thread

/**
 * Drains the upload queue (`FilesDrive.runUploads`) when JobScheduler
 * starts this job.
 */
class FilesUploadJobService : JobService() {

    @Volatile
    private var worker: Thread? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // Run the drain off the main thread, and finish the job when it
        // returns.
        worker = thread(name = "files-upload-job") {
            // runUploads reports whether work remains, and that value becomes the reschedule flag.
            val more = try {
                FilesDrive.get(this).runUploads()
            } catch (_: Exception) {
                // A failed drain asks to be rescheduled.
                true
            }
            // Runs on the worker thread once the drain ends or fails.
            jobFinished(params, more)
        }
        return true // work continues until jobFinished
    }

    override fun onStopJob(params: JobParameters): Boolean {
        worker?.interrupt()
        return true // reschedule
    }
}
