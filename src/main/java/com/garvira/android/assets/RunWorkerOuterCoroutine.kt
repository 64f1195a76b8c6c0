package com.garvira.android.assets

import kotlinx.coroutines.launch

/**
 * Launches the download of the request as the worker's job and waits for that job to finish.
 */
suspend fun runWorkerOuter(worker: AssetsService.DownloadWorker, request: AssetsService.Command.DownloadRequest): Unit {
    // coroutineScope returns only after the launched job and any children finish.
    kotlinx.coroutines.coroutineScope {
        // Storing the job on the worker lets other code cancel or join this download.
        worker.job = launch {
            worker.download(request)
        }
        // Wait for the download job to finish
        worker.job?.join()
    }
}
