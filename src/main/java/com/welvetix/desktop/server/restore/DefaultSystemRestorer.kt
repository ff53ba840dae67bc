/*
 * Restores the system by clearing the database of the desktop plugin, if one is found, and then
 * resetting the server control, always reporting success.
 */
package com.welvetix.desktop.server.restore

import com.welvetix.desktop.server.ServerControl
import com.welvetix.pos.Zoop
import com.welvetix.pos.desktop.DesktopPlugin

/**
 * System restored by clearing the database and resetting the server control.
 */
class DefaultSystemRestorer : SystemRestorer {
   override fun restore(): Boolean {
      val desktop = Zoop.findPlugin(DesktopPlugin::class) as? DesktopPlugin
      desktop?.clearDatabase(true)
      ServerControl.reset()
      return true
   }
}
