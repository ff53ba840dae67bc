package com.welvetix.desktop.server.restore

/**
 * Performs the system restore.
 */
interface SystemRestorer {
   /**
    * Restores the system.
    *
    * @return Whether the system was restored.
    */
   fun restore(): Boolean
}
