/*
 * Checks every static int field in each nested class of R against the resource table Robolectric
 * loads: the id's package, type and entry name must read "com.calledor.arpt:<class>/<field>". Dots
 * in entry names become underscores before comparing. The final count fixes how many fields are
 * checked.
 */
package com.calledor.arpt

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Modifier

/** Every field of the hand-written R must name the same resource in the compiled resources.ap_. */
@RunWith(RobolectricTestRunner::class)
class RIdsTest {
    @Test
    fun handWrittenIdsMatchCompiledResourceTable() {
        val res = RuntimeEnvironment.getApplication().resources
        var checked = 0
        for (type in R::class.java.declaredClasses) {
            for (f in type.declaredFields) {
                if (!Modifier.isStatic(f.modifiers) || f.type != Int::class.javaPrimitiveType) continue
                val id = f.getInt(null)
                // Theme.Arpt appears in R as Theme_Arpt
                val actual = "${res.getResourcePackageName(id)}:${res.getResourceTypeName(id)}/${res.getResourceEntryName(id).replace('.', '_')}"
                // The failure message names the R field and its hex id, so a mismatch points at
                // the exact entry.
                assertEquals("R.${type.simpleName}.${f.name}=0x${Integer.toHexString(id)}", "com.calledor.arpt:${type.simpleName}/${f.name}", actual)
                checked++
            }
        }
        // Adding or removing an R field without changing this count fails the test, even if every
        // id matches.
        assertEquals(12, checked)
    }
}
