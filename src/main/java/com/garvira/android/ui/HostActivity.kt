/*
 * Opens a general-purpose activity that hosts whatever fragment its launch intent names, passing
 * the remaining intent extras on as the fragment's arguments.
 */
package com.garvira.android.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garvira.android.ui.base.FragmentHostActivity
import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance

class HostActivity : FragmentHostActivity() {
    companion object {
        private const val ARG_FRAGMENT_CLASS = "host_activity_fragment"

        fun start(context: Context, fragmentClass: KClass<out Fragment>, args: Bundle?) {
            val intent = Intent(context, HostActivity::class.java)
            // The fragment class is stored by name, and the caller's args go into the same extras,
            // so an arg with the key ARG_FRAGMENT_CLASS would overwrite it.
            intent.putExtra(ARG_FRAGMENT_CLASS, fragmentClass.qualifiedName)
            args?.let { intent.putExtras(it)}
            context.startActivity(intent)
        }
    }

    override fun createFragment(): Fragment {
        val args: Bundle = intent.extras?.let { Bundle(it) } ?: throw IllegalStateException()
        val fragmentClassName = args.getString(ARG_FRAGMENT_CLASS) ?: throw IllegalStateException()
        // The class name is removed from the copy so that the fragment's arguments hold only the
        // caller's extras.
        args.remove(ARG_FRAGMENT_CLASS)

        // createInstance needs a constructor that can be called without arguments.
        val fragment = Class.forName(fragmentClassName).kotlin.createInstance()
        check(fragment is Fragment)
        return fragment.apply { arguments = args }
    }
}
