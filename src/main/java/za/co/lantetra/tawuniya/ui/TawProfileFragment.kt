/*
 * Shows the signed-in user's profile: first and last name, ID number, phone, email, driver role
 * and photo. Rows are first filled from values stored in SPService when the view is created. Two
 * sources then refresh them: the driver-profile request started by loadDriverInfo, and Profile
 * events that the bus listener receives after onResume asks the account manager to load the
 * profile. The listener is registered only between onResume and onPause, so bus events reach it
 * only while the screen is resumed. Photo picking is delegated to ProfilePhotoHandler, which gets
 * activity and permission results forwarded from this fragment.
 */
package za.co.lantetra.tawuniya.ui

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.talvario.ixviria.api.SPService
import com.talvario.ixviria.api.response.DriverProfileResponse
import com.talvario.ixviria.app.DwApplication
import com.talvario.ixviria.app.DwFragment
import com.talvario.ixviria.app.nointernet.NoInternetConnectionFragment
import com.talvario.ixviria.types.PermissionGranted
import com.talvario.ixviria.util.AppAnalyticsScreenCustom
import com.talvario.ixviria.widgets.ProfilePhotoHandler
import com.talvario.ixviria.widgets.RoundedImageView
import com.talvario.sdk.CLog
import com.talvario.sdk.Model
import com.talvario.sdk.bus.BusProvider
import com.talvario.sdk.types.Configuration
import com.talvario.sdk.types.Profile
import com.talvario.sdk.types.ProfilePhotoResponse
import com.squareup.otto.Subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import za.co.lantetra.tawuniya.R

class TawProfileFragment : DwFragment(), NoInternetConnectionFragment.RetryListener {
    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * These value views are assigned in setupItemRow during onViewCreated, so reading them any
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var firstNameData: TextView
    private lateinit var lastNameData: TextView
    private lateinit var idNumberData: TextView
    private lateinit var phoneData: TextView
    private lateinit var emailData: TextView
    private lateinit var avatar: RoundedImageView
    /**
     * Both are bound in onViewCreated; positionView gets the role label there and fullNameView is
     * rewritten on every Profile event.
     */
    private lateinit var positionView: TextView
    private lateinit var fullNameView: TextView
    /**
     * Holds the in-flight driver-profile subscription so onDestroyView can dispose it and its
     * callbacks stop writing to views that have been released.
     */
    private  var disposable: Disposable? = null

    /**
     * Created in onViewCreated and null before that, which is why every forwarding call uses a
     * safe call.
     */
    private var photoHandler: ProfilePhotoHandler? = null

    /**
     * A separate inner object is registered with the bus so its subscriber methods can reach this
     * fragment's views and fields.
     */
    val busListener = ProfileBusListener()

    inner class ProfileBusListener {
        @Subscribe
        fun onPermissionGranted(permission: PermissionGranted) {
            CLog.v("ProfileFragment", "onPermissionGranted $permission")
            photoHandler?.showImageIntentDialog()
        }

        @Subscribe
        fun onProfilePhotoChanged(response: ProfilePhotoResponse) {
            CLog.v("ProfileFragment", "onProfilePhotoChanged $response")
            // Cached responses are logged and ignored, so only a fresh result changes the
            // displayed photo.
            if (response.isCached) {
                CLog.e("ProfileFragment", "onProfilePhotoChanged: not loading cached")
            } else if (response.isSuccess) {
                // A successful response with no URL means the photo was removed: the user is told,
                // and the handler is still given the null URL.
                if (response.photoUrl == null) {
                    mActivity.toast("ProfileFragment", getString(R.string.picture_deleted), Toast.LENGTH_LONG)
                }
                photoHandler?.setProfilePhotoImage(response.photoUrl)
            } else {
                toast("ProfileFragment", getString(R.string.profilePhotoUploadFailureBody), Toast.LENGTH_LONG)
            }
        }

        @Subscribe
        fun onProfileChanged(profile: Profile) {
            // Joins the nullable name parts, e.g. "Ana" and null give "Ana " with a trailing
            // space, and two nulls give "".
            fullNameView.text = ((if (profile.firstName != null) profile.firstName + " " else "")
                    + (if (profile.lastName != null) profile.lastName else ""))

            // The service is fetched lazily if it has not been set yet, so the saves below can use
            // !! safely.
            if (spService == null) {
                spService = SPService.getSPService(DwApplication.getApplication())
            }
            // Storing these values lets the next onViewCreated prefill the rows before any network
            // result arrives.
            spService!!.setRenterFirstName(profile.firstName)
            spService!!.lastName = profile.lastName
            spService!!.email = profile.email

            // Unlike lastNameData, a present first name is shown with a trailing space, e.g. "Ana
            // ".
            firstNameData.text = if (profile.firstName != null) profile.firstName + " " else ""
            lastNameData.text = if (profile.lastName != null) profile.lastName else ""
            emailData.text = if (profile.email != null) profile.email else ""

            val requestBuilder: RequestBuilder<Drawable> = Glide.with(mActivity)
                    .load(profile.photoUrl)
            requestBuilder.into(avatar)
        }
    }

    /**
     * The work runs on the IO scheduler and results arrive on the main thread, which both
     * consumers need because they change views and fragment transactions.
     */
    fun loadDriverInfo() {
        // Load updated driver profile
         disposable  = lanteTraApiService.getDriverProfile(getString(R.string.get_driver_profile))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
            Consumer { obj: Any ->

                val driverProfileResponse = obj as DriverProfileResponse
                // A null result leaves every field as it was, with no error shown.
                if (driverProfileResponse.result != null) {

                    if (spService == null) {
                        spService = SPService.getSPService(DwApplication.getApplication())
                    }

                    // These values overwrite whatever the stored profile or a bus event wrote.
                    // Only the phone number is saved back to the service; the names and serial
                    // number are display-only.
                    firstNameData.text =
                        driverProfileResponse.result.firstName
                    lastNameData.text = driverProfileResponse.result.lastName
                    idNumberData.text = driverProfileResponse.result.serialNumber
                    phoneData.text = driverProfileResponse.result.cellphoneNumber

                    spService!!.rentalPhoneNumber = driverProfileResponse.result.cellphoneNumber
                }
            },
                    Consumer { obj: Throwable ->

                        obj.printStackTrace()
                        // Any error, not only a lost connection, replaces the profile container
                        // with this error screen. This fragment implements its RetryListener.
                        val noInternetConnectionFragment =
                            NoInternetConnectionFragment.newInstance(R.drawable.icn_second_driver_error)

                        childFragmentManager.beginTransaction()
                            .replace(
                                R.id.container_profile,
                                noInternetConnectionFragment,
                                "NoInternetConnectionFragment"
                            )
                            .commit()
                    })
    }

    /**
     * Runs after onViewCreated, so the lateinit value views are bound before the request can
     * complete.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loadDriverInfo()

        val mModel: Model? = mModel
        val configuration: Configuration? = mModel!!.getConfiguration()

        // Net effect of the four checks: when isFleetUser is false, the ID, last name and first
        // name rows are hidden; when it is true, only the ID row is hidden. A null model or
        // configuration throws here.
        if (!configuration!!.isFleetUser) {
            mFragmentView.findViewById<View>(R.id.idNumberLayout).visibility =
                View.GONE
        }

        if (!configuration.isFleetUser) {
            mFragmentView.findViewById<View>(R.id.lastNameLayout).visibility =
                View.GONE
        }

        if (!configuration.isFleetUser) {
            mFragmentView.findViewById<View>(R.id.firstNameLayout).visibility =
                View.GONE
        }

        if (configuration.isFleetUser) {
            mFragmentView.findViewById<View>(R.id.idNumberLayout).visibility =
                View.GONE
        }
    }


    /**
     * The photo handler alone consumes results from its picker intents.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        photoHandler?.onActivityResult(requestCode, resultCode, data)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mTitleResId = R.string.menu_profile
        mLayoutResId = R.layout.fragment_taw_profile
        mScreen = AppAnalyticsScreenCustom.PROFILE
    }


    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.let{
            disposable?.dispose()
            disposable = null}
    }


    /**
     * Unregistering before super mirrors the registration in onResume, so the listener is never
     * registered twice.
     */
    override fun onPause() {
        BusProvider.getInstance().unregister(busListener)
        super.onPause()
    }


    /**
     * Permission results go to the handler, which posts PermissionGranted that the bus listener
     * reacts to.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        photoHandler?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Registration comes before loadProfile so that a Profile event posted in response is
        // received.
        BusProvider.getInstance().register(busListener)
        mModel!!.accountManager.loadProfile()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val idLayout = mFragmentView.findViewById<LinearLayout>(R.id.idNumberLayout)
        val firstNameLayout = mFragmentView.findViewById<LinearLayout>(R.id.firstNameLayout)
        val lastNameLayout = mFragmentView.findViewById<LinearLayout>(R.id.lastNameLayout)
        val phonelNumberLayout = mFragmentView.findViewById<LinearLayout>(R.id.phoneLayout)
        val emailLayout = mFragmentView.findViewById<LinearLayout>(R.id.emailLayout)

        // Must run before the bold typeface calls below, which read the lateinit fields these
        // calls assign.
        setupItemRow(firstNameLayout, Items.FIRST_NAME)
        setupItemRow(lastNameLayout, Items.LAST_NAME)
        setupItemRow(idLayout, Items.ID_NUMBER)
        setupItemRow(phonelNumberLayout, Items.PHONE)
        setupItemRow(emailLayout, Items.EMAIL)

        avatar = mFragmentView.findViewById(R.id.registerProfilePhotoImageView)
        positionView = mFragmentView.findViewById(R.id.position)
        fullNameView = mFragmentView.findViewById(R.id.fullName)

        // spService must already be set by the base fragment here; unlike the other paths, this
        // method does not create it lazily.
        val firstName: String? = spService!!.firstName
        val lastName: String? = spService!!.lastName

        // The full name is shown only when both stored parts are non-empty; otherwise the layout's
        // text stays until a Profile event arrives.
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            fullNameView.text = "$firstName $lastName"
        }

        if (!TextUtils.isEmpty(spService!!.driverType)) {
            // Maps the stored role string to a label, and an unmatched value leaves positionView
            // unchanged. A fleet driver also has the ID row hidden.
            when (spService!!.driverType) {
                "PLANHOLDER" -> positionView.setText(R.string.plan_holder)
                "PRIMARY_DRIVER" -> positionView.setText(R.string.primary_driver)
                "ADDITIONAL_DRIVER" -> positionView.setText(R.string.additional_driver)
                "FLEET_DRIVER" -> {
                    positionView.setText(R.string.fleet_driver)
                    idLayout.visibility = View.GONE
                }
                "PLANHOLDER_AND_PRIMARY_DRIVER" -> positionView.setText(R.string.plan_holder_and_primary_driver)
            }
        }

        // The default photo is set before photoInit wires the edit label and image view to the
        // handler.
        photoHandler = ProfilePhotoHandler(this)
        photoHandler!!.setDefaultPhoto(R.drawable.photo_default)
        // This is the same view id as avatar, so the handler and the Glide load in
        // onProfileChanged both act on the same image view.
        val avatarView: RoundedImageView = mFragmentView.findViewById(R.id.registerProfilePhotoImageView)
        val editAvatar: TextView = mFragmentView.findViewById(R.id.editAvatar)
        editAvatar.setTypeface(editAvatar.typeface, Typeface.BOLD)
        photoHandler!!.photoInit(editAvatar, avatarView)
        positionView.setTypeface(positionView.typeface, Typeface.BOLD)
        firstNameData.setTypeface(firstNameData.typeface, Typeface.BOLD)
        lastNameData.setTypeface(lastNameData.typeface, Typeface.BOLD)
        idNumberData.setTypeface(idNumberData.typeface, Typeface.BOLD)
        phoneData.setTypeface(phoneData.typeface, Typeface.BOLD)
        emailData.setTypeface(emailData.typeface, Typeface.BOLD)
        setPrivateViews(view)
    }

    /**
     * The error screen is removed before the request is made again, so a second failure can add a
     * fresh one.
     */
    override fun retry() {
        removeLoadingErrorFragment()
        loadDriverInfo()
    }

    // Binds a profile row: stores its value view, fills it from the stored profile and sets the row title.
    private fun setupItemRow(itemView: LinearLayout, item: Items?) {
        // A null item leaves title as "", which clears the row's title text.
        var title = ""
        when (item) {
            Items.FIRST_NAME -> {
                // Each row layout must contain a TextView with id data and one with id title, or
                // these casts throw.
                firstNameData = itemView.findViewById(R.id.data) as TextView
                title = getString(R.string.first_name)
                val firstName: String? = spService!!.firstName
                if (firstName != null) {
                    firstNameData.text = firstName
                }
            }
            Items.LAST_NAME -> {
                lastNameData = itemView.findViewById(R.id.data) as TextView
                title = getString(R.string.last_name)
                val lastName: String? = spService!!.lastName
                if (lastName != null) {
                    lastNameData.text = lastName
                }
            }
            Items.ID_NUMBER -> {
                idNumberData = itemView.findViewById(R.id.data) as TextView
                title = getString(R.string.id_number)
                // The ID row shows the stored rental serial number; loadDriverInfo later
                // overwrites the text with the server's serialNumber without saving it.
                val value: String? = spService!!.rentalSerialNumber
                if (value != null) {
                    idNumberData.text = value
                }
            }
            Items.EMAIL -> {
                emailData = itemView.findViewById(R.id.data) as TextView
                title = getString(R.string.profile_email)
                val email: String? = spService!!.email
                if (email != null) {
                    emailData.text = email
                }
            }
            Items.PHONE -> {
                phoneData = itemView.findViewById(R.id.data) as TextView
                title = getString(R.string.phone_number)
                val phone: String? = spService!!.rentalPhoneNumber
                if (phone != null) {
                    phoneData.text = phone
                }
            }
            null -> {}
        }
        (itemView.findViewById(R.id.title) as TextView).text = title
    }

    /**
     * Selects which field and stored value setupItemRow binds for a row; the declaration order has
     * no effect.
     */
    internal enum class Items {
        FIRST_NAME, LAST_NAME, ID_NUMBER, EMAIL, PHONE
    }
}
