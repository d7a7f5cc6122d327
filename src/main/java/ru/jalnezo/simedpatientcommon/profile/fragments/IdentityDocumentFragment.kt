/*
 * Shows the identity document screen inside a classic Fragment by returning a ComposeView whose
 * content is IdentityDocumentPage wrapped in the shared Page container.
 */
package ru.jalnezo.simedpatientcommon.profile.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentPage
import ru.jalnezo.simedpatientcommon.ui.Page

class IdentityDocumentFragment() : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // requireContext() throws when the fragment is detached, but onCreateView only runs while
        // it is attached.
        return ComposeView(requireContext()).apply {
            setContent {
                Page {
                    IdentityDocumentPage()
                }
            }
        }
    }
}
