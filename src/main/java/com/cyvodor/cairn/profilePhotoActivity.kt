/*
 * A screen that shows the user's profile photo and lets them replace it from the gallery or the
 * camera. On create it displays the URL held by userManager. While resumed it registers itself as
 * the profilePhotoChangeDelegate, so later changes arrive through onProfilePhotoChange. The edit
 * action opens a popup menu that hands permission requests to the ProfilePhotoManager; the
 * picker's result returns in onActivityResult and goes to that manager's handleActivityResult,
 * whose error, if any, appears in a single-button alert. Both the edit path and the result path
 * check connectivity first.
 */
package com.cyvodor.cairn

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.hasInternet

class profilePhotoActivity : AppCompatActivity(),
    ProfilePhotoChangeDelegate {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_photo)

        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(toolbar)

        val actionBar = getSupportActionBar()
        actionBar?.setDisplayHomeAsUpEnabled(true)

        getWindow().setStatusBarColor(ContextCompat.getColor(
            this,
            R.color.cairnStatusBarGreen))

        // This shows the current photo once, before onResume registers for change callbacks.
        loadProfilePhoto()
    }

    override fun onResume() {
        super.onResume()
        //register ourselves with the userManager to
        //be notified of profile photo changes
        val cyvoDor = this.cyvoDor
        // Setting the delegate here and clearing it in onPause means change callbacks only reach
        // this activity while it is in the foreground.
        cyvoDor.userManager.profilePhotoChangeDelegate = this
    }

    override fun onPause() {
        //stop listening to changes to the profile photo
        val cyvoDor = this.cyvoDor
        // The delegate is cleared before super.onPause so no callback targets a pausing activity.
        cyvoDor.userManager.profilePhotoChangeDelegate = null
        super.onPause()
    }

    override fun onProfilePhotoChange(newValue: String) {
        replaceProfilePhoto(newValue)
    }

    private fun loadProfilePhoto() {
        //display whatever the current profile photo is
        val cyvoDor = this.cyvoDor
        val urlString = cyvoDor.userManager.profilePhotoUrl
        // An empty URL means no photo is set, so the layout's default image stays.
        if (urlString != "") {
            replaceProfilePhoto(urlString)
        }
    }

    /**
     * Typed Any so Glide can take whatever model it is given; each call replaces the current image
     * in the profilePhoto view with a circle-cropped load.
     */
    private fun replaceProfilePhoto(image: Any) {
        val imageView = findViewById<ImageView>(R.id.profilePhoto)
        val context = this
        Glide.with(context)
            .load(image)
            .apply(RequestOptions.circleCropTransform())
            .into(imageView)
    }

    /**
     * The tapped view serves as the anchor for the popup menu.
     */
    fun onClickEdit(view: View) {
        // The cast reaches the hasInternet extension on Context.
        if (!(this as Context).hasInternet) {
            val message = getString(R.string.error_no_internet_edit_profile_photo)
            showAlert(R.string.error_no_internet_title, message)
        }
        else {

            //bring up a menu to choose the source
            //of the new profile photo
            val popupMenu: PopupMenu = PopupMenu(this, view)
            popupMenu.inflate(R.menu.set_profile_photo_menu)

            // Both items delegate permission handling to the photo manager, passing this activity
            // for both arguments. Returning true marks every click as consumed, including
            // unmatched items.
            popupMenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_select_from_gallery -> {
                        val cyvoDor = this.cyvoDor
                        val photoManager = cyvoDor.userManager.profilePhotoManager
                        photoManager.askPermissionToAccessGallery(this, this)
                    }
                    R.id.take_photo -> {
                        val cyvoDor = this.cyvoDor
                        val photoManager = cyvoDor.userManager.profilePhotoManager
                        photoManager.askPermissionToAccessCamera(this, this)
                    }
                }
                true
            }
            popupMenu.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // When offline, the returned data is dropped and the user has to pick again.
        if (!(this as Context).hasInternet) {
            val message = getString(R.string.error_no_internet_edit_profile_photo)
            showAlert(R.string.error_no_internet_title, message)
        }
        else {


            val cyvoDor = this.cyvoDor
            val photoManager = cyvoDor.userManager.profilePhotoManager
            // The result is an error or null; a non-null error's localized message is shown in the
            // alert.
            val error = photoManager.handleActivityResult(
                requestCode,
                resultCode,
                data,
                this
            )
            if (error != null) {
                var message = error.localizedMessage
                showAlert(R.string.dialog_image_error, message)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only PERMISSION_CODE is handled and only the first grant result is checked. An empty
        // grantResults, as when the request is cancelled, does nothing.
        when(requestCode){
            ProfilePhotoManager.PERMISSION_CODE -> {
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    pickImageFromGallery()
                }
            }
        }
    }

    private fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, ProfilePhotoManager.IMAGE_PICK_CODE)
    }

    /**
     * This reuses cairn_alert_layout, which has three button rows. Hiding button2Layout and
     * button3Layout leaves only button1, labelled OK, which dismisses the dialog.
     */
    private fun showAlert(titleID: Int, message: String) {
        //Create the alert dialog
        val primaryDialog = Dialog(this)
        primaryDialog.setContentView(R.layout.cairn_alert_layout)
        val title = primaryDialog.findViewById<TextView>(R.id.title)
        title.setText(titleID)
        val messageView = primaryDialog.findViewById<TextView>(R.id.message)
        messageView.text = message
        val okButton = primaryDialog.findViewById<Button>(R.id.button1)
        okButton.setText(R.string.dialog_OK)
        okButton.setOnClickListener {
            primaryDialog.dismiss()
        }
        val button2Layout = primaryDialog.findViewById<LinearLayout>(R.id.button2Layout)
        button2Layout.visibility = View.GONE
        val button3Layout = primaryDialog.findViewById<LinearLayout>(R.id.button3Layout)
        button3Layout.visibility = View.GONE
        primaryDialog.show()

    }
}
