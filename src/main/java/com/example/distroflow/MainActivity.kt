/*
 * Entry activity: it builds AppGraph's repositories first, then turns on edge-to-edge drawing and
 * hosts the DistroFlowApp composable.
 */
package com.example.distroflow

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppGraph.initialize(applicationContext)
        enableEdgeToEdge()
        setContent {
            DistroFlowApp()
        }
    }
}
