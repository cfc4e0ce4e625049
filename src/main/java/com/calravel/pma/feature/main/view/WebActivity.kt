/*
 * Hosts WebFragment and, when the launch arguments ask for it, PlayerControlFragment below it. The
 * launch arguments are an Arguments parcel under LAUNCH_ARGS in the intent extras. The whole
 * extras bundle is handed to WebFragment as its arguments. The fragments are added only on first
 * creation, because after recreation the fragment manager restores them itself.
 */
package com.calravel.pma.feature.main.view

import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.calravel.R
import com.calravel.pma.LAUNCH_ARGS
import com.calravel.pma.feature.player.view.PlayerControlFragment
import com.calravel.rbm.data.Segment
import dagger.hilt.android.AndroidEntryPoint

/** The in-app browser: WebFragment with its launch arguments, the player controls below when asked. */
@AndroidEntryPoint(AppCompatActivity::class)
class WebActivity : Hilt_WebActivity() {
    /**
     * Fields are written and read in a fixed order: uri, title, showPlayer, audioUrl, segment.
     * writeToParcel and createFromParcel must change together.
     */
    class Arguments(
        val uri: Uri?,
        val title: String?,
        val showPlayer: Boolean = false,
        val audioUrl: String? = null,
        val segment: Segment? = null
    ) : Parcelable {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The static Uri.writeToParcel also handles a null uri, which Uri.CREATOR reads back
            // as null.
            Uri.writeToParcel(dest, uri)
            dest.writeString(title)
            // The Boolean travels as an int, 1 or 0, and is read back as "not 0".
            dest.writeInt(if (showPlayer) 1 else 0)
            dest.writeString(audioUrl)
            dest.writeSerializable(segment)
        }

        companion object CREATOR : Parcelable.Creator<Arguments> {
            /**
             * Reads the fields back in exactly the order writeToParcel wrote them.
             */
            override fun createFromParcel(p: Parcel) = Arguments(
                Uri.CREATOR.createFromParcel(p), p.readString(), p.readInt() != 0, p.readString(),
                p.readSerializable() as Segment?
            )

            override fun newArray(size: Int) = arrayOfNulls<Arguments>(size)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // also for fragments restored after a configuration change
        supportFragmentManager.addFragmentOnAttachListener { _, f -> if (f is WebFragment) f.setHasOptionsMenu(true) }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        // Adding fragments again after a restore would duplicate them in their containers.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
                .add(R.id.web_container, WebFragment().apply { arguments = intent.extras })
            // This requires that the intent carries Arguments under LAUNCH_ARGS. Otherwise the !!
            // throws.
            if (intent.getParcelableExtra<Arguments>(LAUNCH_ARGS)!!.showPlayer) {
                transaction.add(R.id.player_container, PlayerControlFragment())
            }
            transaction.commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up closes this screen instead of navigating to a parent activity.
        finish()
        return true
    }
}

/** The hosting activity's support action bar. */
val Fragment.actionBar: ActionBar? get() = (activity as? AppCompatActivity)?.supportActionBar
