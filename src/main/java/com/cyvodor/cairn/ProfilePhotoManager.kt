/*
 * Handles the user's profile photo from image capture through upload to display.
 * askPermissionToAccessGallery and askPermissionToAccessCamera start the gallery picker or camera.
 * The hosting activity must pass its results to handleActivityResult, which first turns a gallery
 * or camera result into a URI and starts the square, oval cropper. When the cropper's own result
 * comes back, it installs the cropped image and deletes the temporary files.
 * updateProfilePhoto(Bitmap) uploads a downscaled JPEG, and getNewProfilePhoto fetches the current
 * URL; both end in updateProfilePhoto(String), which stores profilePhoto and tells the delegate
 * only when it changes.
 */
package com.cyvodor.cairn

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.cyvodor.cairn.api2.CairnAPI2
import com.cyvodor.cairn.api2.CairnOauthService
import com.cyvodor.cairn.api2.ProfilePhotoRequest
import com.cyvodor.cairn.api2.withCallback
import com.cyvodor.cairn.util.TempFileUtil
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.exporstDir
import com.cyvodor.cairn.util.toUri
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.min
import kotlin.math.roundToInt
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Profile Photo related methods.
 */
class ProfilePhotoManager {
    /**
     * The request codes let the activity tell which startActivityForResult or permission request a
     * result belongs to. TEMP_FILE_PREFIX names the camera file and is also the prefix of the
     * files deleted after a crop is installed.
     */
    companion object {
        val IMAGE_PICK_CODE = 1000
        val REQUEST_IMAGE_CAPTURE = 1
        val PERMISSION_CODE = 1001
        val TEMP_FILE_PREFIX = "ProfilePhoto"
    }

    /**
     * Gets the new profilePhoto value on each change; while this is null, changes are stored but
     * nobody is notified.
     */
    var delegate : ProfilePhotoChangeDelegate? = null

    /**
     * Cached after the first successful build, so the URI given to the camera is the same one read
     * back when its result arrives.
     */
    private var tempProfilePhotoUri: Uri? = null

    val DEFAULT_PROFILE_PHOTO_URL = "" // empty means default
    /**
     * The user whose photo profilePhoto currently reflects; getNewProfilePhoto compares against it
     * to detect an account switch.
     */
    var profilePhotoUsername = ""
    var profilePhoto = "" // start with default

    /**
     * The gallery opens here only below API 23 or when the permission is already granted.
     * Otherwise the method just requests the permission, and the answer reaches the activity's
     * permission callback under PERMISSION_CODE.
     */
    fun askPermissionToAccessGallery(context:Context, theActivity: Activity) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
                    //permission denied
                    System.out.println("external storage permission denied")
                    val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                    //show popup to request runtime permission
                    System.out.println("external storage permission already granted")
                    theActivity.requestPermissions(permissions, PERMISSION_CODE)
                }
                else{
                    //permission already granted
                    pickImageFromGallery(theActivity)
                }
            }
            else{
                //system OS is < Marshmallow
                pickImageFromGallery(theActivity)
            }
    }

    /**
     * The name is fixed, so each camera capture overwrites the previous temp file.
     */
    fun getTempProfilePhotoFile(context: Context) : File? {
        return File(context.exporstDir, TEMP_FILE_PREFIX+".jpg")
    }

    /**
     * Builds a content URI through FileProvider using the authority packageName + ".fileprovider".
     * Any exception is printed and null is returned, and because the cache stays null the next
     * call tries again.
     */
    fun getTempProfilePhotoUri(context:Context) : Uri? {
        if (tempProfilePhotoUri == null) {
            try {
                // TODO: Clean up any old temp files at app startup time if needed.
                val tempProfilePhotoFile = getTempProfilePhotoFile(context)
                if (tempProfilePhotoFile != null)  {
                    tempProfilePhotoUri = FileProvider.getUriForFile(
                        context,
                        context.applicationContext.packageName + ".fileprovider",
                        tempProfilePhotoFile
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                println("ignoring error: " + e)
            }
        }
        return tempProfilePhotoUri
    }

    /**
     * No permission is requested here. The capture starts only when a temp URI exists and some
     * activity resolves the intent; otherwise nothing happens.
     */
    fun askPermissionToAccessCamera(context:Context, theActivity: Activity) {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Ensure that there's a camera activity to handle the intent
            val tempProfilePhotoUri = getTempProfilePhotoUri(context)
            if (tempProfilePhotoUri != null && takePictureIntent.resolveActivity(context.packageManager) != null) {
                // EXTRA_OUTPUT makes the camera write its full image into the temp file, which
                // activityResultToBitmapUri later reads back through the same URI.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempProfilePhotoUri)
                theActivity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        }
    }
    private fun pickImageFromGallery(theActivity: Activity) {
        //Intent to pick image
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        theActivity.startActivityForResult(intent, IMAGE_PICK_CODE)
    }

    /**
     * A null bitmap does nothing. The username is captured before the upload and compared when the
     * response arrives, so a URL returned after a user switch is not applied to the new user.
     * Failed or unsuccessful responses are ignored.
     */
    fun updateProfilePhoto(bitmap: Bitmap?, context: Context) {
        bitmap?.let {
            var nicelySized = getNicelySized(it)
            val myUser = context.cyvoDor.userManager.user
            val uploadingUsername = myUser?.username
            val stream = ByteArrayOutputStream()
            // Encodes the whole image in memory as JPEG at quality 85.
            nicelySized.compress(Bitmap.CompressFormat.JPEG, 85, stream)
            // create RequestBody instance from the compressed bytes
            val requestFile = RequestBody.create(
                MediaType.parse("image/*"),
                stream.toByteArray()
            )
            val api2  = context.cyvoDor.api2
            val service : CairnOauthService = api2.service
            service.uploadProfilePhoto(requestFile).enqueue(withCallback(
                success = { response ->
                    if (response.isSuccessful) {
                        val url: String? = response.body()?.profilePhoto
                        if (url !=null) {
                            val user = context.cyvoDor.userManager.user
                            if (user?.username == uploadingUsername) {
                                updateProfilePhoto(url)
                            }
                        }
                    }
                },
                failure = { _ ->
                }
            ))
        }
    }

    /**
     * Gallery results return the content URI from the intent. Camera results return the temp URI;
     * if that is null, the thumbnail bitmap in the "data" extra is saved and its URI returned
     * instead. A non-OK result or any other request code gives null.
     */
    fun activityResultToBitmapUri(requestCode: Int, resultCode: Int, data: Intent?, activity : Activity) : Uri? {
        // from camera image, or gallery picked image
        if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_PICK_CODE) {
            if (requestCode == IMAGE_PICK_CODE) {
                return data?.getData()
            }
            return null
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            val context = activity
            val finalUri = getTempProfilePhotoUri(context)
            println("**** activity reuslt got uri: "+finalUri)
            if (finalUri == null) {
                println("**** activity NO reuslt, USE THUMB")
                val imageBitmap = data?.extras?.get("data") as Bitmap?
                return imageBitmap?.toUri(TEMP_FILE_PREFIX, context)
            } else {
                return finalUri // not cropped yet
            }
        }
        return null
    }
    // if this was a cropper response (ie. after choosing a photo)
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity : Activity) : Exception? {
        // A cropper result does not match the gallery or camera codes and gives a null URI here,
        // so it falls through to the CROP_IMAGE_ACTIVITY_REQUEST_CODE branch below. The cropper is
        // asked for 500x500 output.
        val bitmapUri = activityResultToBitmapUri(requestCode, resultCode, data, activity)
        if (bitmapUri != null) {
            CropImage.activity(bitmapUri).setGuidelines(CropImageView.Guidelines.OFF)
                .setAllowFlipping(false)
                .setAspectRatio(1, 1)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setScaleType(CropImageView.ScaleType.FIT_CENTER)
                .setAllowRotation(false)
                .setCropMenuCropButtonTitle(activity.getString(R.string.dialog_OK))
                .setRequestedSize(500, 500)
                .start(activity)
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val cropResult = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = cropResult.getUri()
                // Set avatar to image URI
                val context = activity
                val userManager = context.cyvoDor.userManager
                userManager.installProfileBitmap(resultUri, context) {
                    // Remove the temporary photo files once installing is done
                    TempFileUtil.deleteFilesWithPrefix(
                        ProfilePhotoManager.TEMP_FILE_PREFIX,
                        activity
                    )
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Only the cropper's error code returns an exception; a cancelled crop or any
                // other result returns null.
                val error = cropResult.getError()
                return error
            }
        }
        return null
    }

    /**
     * Scales so that the shorter side becomes 500 and keeps the aspect ratio. For example,
     * 2000x1000 has a minimum side of 1000, so the scale is 0.5 and the result is 1000x500. A
     * 400x800 image has a minimum side of 400, below 500, so it is returned unchanged. The false
     * flag turns off bilinear filtering.
     */
    private fun getNicelySized(bitmap: Bitmap): Bitmap {
        val originalWidth = bitmap.width
        val originalHeight = bitmap.height
        val minSize = min(originalHeight, originalWidth)
        if (minSize < 500) {
            return bitmap
        }
        val scale = 500.0/minSize
        val newWidth = (scale*originalWidth).roundToInt()
        val newHeight = (scale*originalHeight).roundToInt()
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false)
    }

    fun updateProfilePhoto(newUrl:String) {
        // An empty URL is replaced by DEFAULT_PROFILE_PHOTO_URL. Repeating the same value neither
        // changes state nor notifies the delegate.
        val usethisurl = if (newUrl.length == 0) DEFAULT_PROFILE_PHOTO_URL else newUrl
        if (profilePhoto != usethisurl) {
            profilePhoto = usethisurl
            onProfilePhotoChange()
        }
    }

    fun onProfilePhotoChange() {
        this.delegate?.onProfilePhotoChange(profilePhoto)
    }

    /**
     * With no user, the username and photo are reset. A new username clears the photo at once, so
     * the previous account's photo is not shown while the fetch runs. A fetch is sent for every
     * logged-in call, even with an unchanged username, and a failure leaves the current photo as
     * it is.
     */
    fun getNewProfilePhoto(user:User?, api2: CairnAPI2) {
        if (user == null) {
            // NOT logged in? use default - clear / remove subscription?
            profilePhotoUsername = ""
            updateProfilePhoto(DEFAULT_PROFILE_PHOTO_URL)
        } else {
            val curUsername = user.username
            if (curUsername != profilePhotoUsername) {
                profilePhotoUsername = curUsername
                // Clear old profile Photo:
                updateProfilePhoto(DEFAULT_PROFILE_PHOTO_URL)
            }
            // gosh... races and multiple requests. Hopefully never that bad. What if I call these when profile photo set
            // and then it's overwritten later? Yeah if get is earlier, but come back later that's bad.
            api2.service.getProfilePhoto(ProfilePhotoRequest(480)).enqueue(
                withCallback(success = { response ->
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null) {
                            updateProfilePhoto(body.profilePhoto)
                        }
                    }
                })
            )
        }
    }

}
