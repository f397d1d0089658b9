package it.drabevan.semcaskel.service;

/**
 * Tells the downloader how to cache each URL: a JSON response, an image, or a GPX track.
 */
enum DownloaderCallCacheType {
    JSON, IMAGE, TRACK // chiamata che ha una risposta in forma JSON, caching di un'immagine oppure di un track (GPX)
}
