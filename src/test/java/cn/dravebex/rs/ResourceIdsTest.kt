/*
 * Checks under Robolectric that the packaged resource table maps the generated R constants back to
 * the expected names and values: two drawables, a string, a style and an xml file.
 */
package cn.dravebex.rs

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun packagedTableGivesTheIdsOfR() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        assertEquals("cn.dravebex.rs:drawable/camel_ball", res.getResourceName(R.drawable.camel_ball))
        assertEquals("cn.dravebex.rs:drawable/quick_redeem", res.getResourceName(R.drawable.quick_redeem))
        assertEquals("RS", res.getString(R.string.app_name))
        // The dot in the style name Theme.Rs becomes an underscore in the generated R field.
        assertEquals("cn.dravebex.rs:style/Theme.Rs", res.getResourceName(R.style.Theme_Rs))
        assertEquals("cn.dravebex.rs:xml/file_paths", res.getResourceName(R.xml.file_paths))
    }
}
