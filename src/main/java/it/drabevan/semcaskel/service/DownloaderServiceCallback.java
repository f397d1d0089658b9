package it.drabevan.semcaskel.service;

/**
 * Progress runs 0-100, or -1 when indeterminate; abortTask asks whether to stop.
 */
interface DownloaderServiceCallback {
        // imposta progresso download (0-100, -1==indeterminato)
        void setProgress(int progress);
        // verifica se il task è da terminare
        boolean abortTask();
    }
