package com.taldevik.launcher.files

import java.io.File
import kotlinx.coroutines.Job

/** Delete that stops once [job] is no longer active */
internal fun deleteFileChecked(file: File, job: Job?): Boolean {
    // A null job never stops the delete; any inactive job, cancelled or completed, does.
    return FileOps.delete(file) { job != null && !job.isActive }
}
