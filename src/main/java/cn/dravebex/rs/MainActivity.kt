/*
 * Hosts the Compose UI, handing RsApp a SessionViewModel scoped to this activity.
 */
package cn.dravebex.rs

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import cn.dravebex.rs.session.SessionViewModel
import cn.dravebex.rs.ui.RsApp

class MainActivity : ComponentActivity() {

    /**
     * Created lazily by viewModels() on first access and kept across configuration changes such as
     * rotation.
     */
    private val vm: SessionViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { RsApp(vm) }
    }
}
