package br.com.prirenex.handlepathoz

import br.com.prirenex.handlepathoz.model.PathOz

interface HandlePathOzListener {

    /** Answers one HandlePathOz.getRealPath call; tr is the failure, if resolving failed. */
    interface SingleUri {
        /**
         * On success tr is null. On failure pathOz.path is empty.
         */
        fun onRequestHandlePathOz(pathOz: PathOz, tr: Throwable?)
    }
}
