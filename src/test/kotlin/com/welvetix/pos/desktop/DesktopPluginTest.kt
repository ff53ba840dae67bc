/*
 * Checks that clearDatabase with currentSerialOnly false removes DWK rows stored under another
 * serial. It plugs a DesktopPlugin into Zoop after initializing it with JvmContext.
 */
package com.welvetix.pos.desktop

import com.welvetix.pos.Zoop
import com.welvetix.pos.entity.DWKEntity
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.type.JvmContext
import kotlin.test.Test
import kotlin.test.assertFalse

class DesktopPluginTest {
    @Test
    fun `clearing the database for every serial also clears other terminals' rows`() {
        Zoop.initialize(JvmContext)
        val plugin = DesktopPlugin(Zoop.constructorParameters()).also(Zoop::plug)
        // Reads the private pluginDatabase field by reflection, so the test writes to and checks
        // the same Database the plugin clears.
        val database = DesktopPlugin::class.java.getDeclaredField("pluginDatabase")
            .apply { isAccessible = true }.get(plugin) as Database
        database.statement.insertDwkData(DWKEntity("OTHER-TERMINAL", 1, "key", "010001"))

        plugin.clearDatabase(currentSerialOnly = false)

        assertFalse(database.statement.hasDwkData("OTHER-TERMINAL"))
    }
}
