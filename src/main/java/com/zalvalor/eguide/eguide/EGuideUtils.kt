package com.zalvalor.eguide.eguide

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.annotation.WorkerThread
import android.support.v4.content.pm.ShortcutInfoCompat
import android.support.v4.content.pm.ShortcutManagerCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.graphics.drawable.IconCompat

import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.RequestFuture
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.MegApplication
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.utils.doAsync
import com.zalvalor.eguide.utils.generateSimpleLauncherIcon
import com.zalvalor.eguide.utils.parseColor

import io.sentry.Sentry

import java.io.File

// Names of files in local storage
const val EGUIDE_LIST_FILENAME = "eguides-list.json"
const val INSTITUTION_GROUP_LIST_FILENAME = "institution-groups-list.json"
const val EGUIDE_META_FILENAME = "meta.json"
const val EGUIDE_CONTENT_FILENAME = "content.json"
const val IMAGE_DIR = "img"

// Root directory
fun getRootDir(context: Context) = context.filesDir

/**
 * The slug is used directly as the directory name under filesDir.
 */
fun getEGuideDir(context: Context, eGuideSlug: String): File {
    return File(getRootDir(context), eGuideSlug)
}

fun getImagesDir(context: Context): File {
    return File(getRootDir(context), IMAGE_DIR)
}

fun getEGuideMetaFile(context: Context, eGuideSlug: String): File {
    return File(getEGuideDir(context, eGuideSlug), EGUIDE_META_FILENAME)
}

fun getEGuideContentFile(context: Context, eGuideSlug: String): File {
    return File(getEGuideDir(context, eGuideSlug), EGUIDE_CONTENT_FILENAME)
}

fun getDownloadedImageFile(context: Context, url: String): File {
    val baseDir = getImagesDir(context)

    // This could casue conflicts if there's more than one base URL in downloaded URLs.
    // If that becomes a problem, we should rename the downloaded url files using a hash algorithm on the URL
    val path = url.removePrefix(ApiConstants.BASE_URL)

    return File(baseDir, path)
}

fun getEGuideListFile(context: Context): File {
    return File(getRootDir(context), EGUIDE_LIST_FILENAME)
}

fun getInstitutionGroupListFile(context: Context): File {
    return File(getRootDir(context), INSTITUTION_GROUP_LIST_FILENAME)
}

/**
 * Creates an intent that will launch an eGuide
 */
fun createEGuideLauncherIntent(context: Context, eGuide: BaseEGuide): Intent {
    return Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER) // Make it show up in the launcher
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK) // Clear all other activities and open the home activity
            .setClass(context, HomeActivity::class.java) // Start the home activity
            .putExtra(BaseActivity.EXTRA_EGUIDE_SLUG, eGuide.slug) // Pass the eGuide slug to the activity
}

/**
 * Downloads an eGuide icon for use as a launcher icon, falling back to a generated letter icon
 *
 * @param context Context to download the resources with
 * @param eGuide eGuide we are creating the icon for
 */
@WorkerThread
fun createEGuideIcon(context: Context, eGuide: BaseEGuide): IconCompat {
    // If there is an icon specified, try to use that as the launcher icon
    val appIcon = eGuide.appIcon
    if (appIcon != null) {
        val selectedIconUrl = appIcon.prependBaseUrl()
        if (selectedIconUrl != null) {
            try {
                // Any download or decode failure is logged and reported, then falls through to the
                // generated letter icon, so an icon is always returned.
                val processedImage = downloadEGuideIcon(
                        context = context,
                        url = selectedIconUrl)
                return IconCompat.createWithBitmap(processedImage)
            } catch (ex: Exception) {
                ex.printStackTrace()
                Sentry.capture(ex)
            }
        }
    }

    val bgColor = eGuide.actionBarColorString?.parseColor() ?: ResourcesCompat.getColor(context.resources, R.color.colorPrimary, context.theme)
    // Uses only the first character of the name and throws if the name is empty.
    val letter = eGuide.name[0].toString().toUpperCase()
    return IconCompat.createWithAdaptiveBitmap(generateSimpleLauncherIcon(context, letter, bgColor))
}

/**
 * Downloads an eGuide icon synchronously, scaled to the size needed for adaptive icons
 */
@WorkerThread
private fun downloadEGuideIcon(context: Context, url: String): Bitmap {
    val iconSize = context.resources.getDimensionPixelSize(R.dimen.adaptive_icon_size)
    val future = RequestFuture.newFuture<Bitmap>()
    // The future is both the success and the error listener. The bitmap is decoded to at most the
    // adaptive icon size on each side.
    val request = ImageRequest(url, future, iconSize, iconSize, null, null, future)
    VolleySingleton.getInstance(context).requestQueue.add(request)
    // Blocks until Volley delivers the result, so it must run off the main thread, where Volley
    // delivers responses. Request errors are thrown from get().
    return future.get()
}

@WorkerThread
fun addEGuideLauncherShortcut(context: Context, eGuide: EGuideContent, showLauncher: Boolean = true) {
    // Icon creation may block on a network download, so it runs in the background block of
    // doAsync.
    doAsync({
        createEGuideIcon(context, eGuide)
    }) { icon ->
        val shortcut = ShortcutInfoCompat.Builder(context, eGuide.slug)
            .setShortLabel(eGuide.name)
            .setIntent(createEGuideLauncherIntent(context, eGuide))
            .setIcon(icon)
            .build()
        // No callback is passed, so success only means the request was handed to the launcher.
        val success = ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)

        if (success && Build.VERSION.SDK_INT < Build.VERSION_CODES.O && showLauncher) {
            // Launch the home screen so the user can see the shortcut that was just created
            //
            // Note: this isn't required on post O devices, because a callback is provided that will report
            // if the shortcut was successfully created or not, allowing us to show its own message.
            // On older version, returning true (success) is essentially useless, because it just means
            // the request was sent to a launcher, not that the user has accepted or actually put the item
            // on their home screen.
            val startMain = Intent(Intent.ACTION_MAIN)
            startMain.addCategory(Intent.CATEGORY_HOME)
            // NEW_TASK is needed because the context need not be an Activity.
            startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(startMain)
        }
    }
}

@RequiresApi(Build.VERSION_CODES.N_MR1)
fun updateEGuideAppShortcuts(context: Context, eGuides: List<BaseEGuide>) {
    // Icons are created one after another in the background block. If any of them throws, the
    // error branch runs and the existing shortcuts stay as they are.
    doAsync({
        // Create shortcuts for the first eGuides, up to the shortcut limit
        eGuides.subList(0, Math.min(MegApplication.MAX_EGUIDE_SHORTCUTS, eGuides.size)).map {
            // Shortcut ids are slugs, the same ids that pinned shortcuts use, so both refer to one
            // shortcut per eGuide.
            ShortcutInfo.Builder(context, it.slug)
                    .setShortLabel(it.name)
                    .setIntent(createEGuideLauncherIntent(context, it))
                    .setIcon(createEGuideIcon(context, it).toIcon())
                    .build()
        }
    }, { ex ->
        ex.printStackTrace()
        Sentry.capture(ex)
    }) { shortcuts ->
        context.getSystemService(ShortcutManager::class.java)
                .dynamicShortcuts = shortcuts
    }
}
