/*
 * Shows one introduction slide: a single drawable on a fixed background color. newInstance puts
 * the drawable id into the fragment's arguments under IMAGE. onCreate reads it back, and
 * onCreateView sets it on the ImageView of the intro_item layout.
 */
package com.talreria.flashlight

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.talreria.exception.UnCaughtException

class IntroFragment : Fragment() {
    /**
     * Drawable resource id read from the arguments. It stays 0 when the fragment has no arguments.
     */
    private var image: Int = 0
    private var bg_color: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Reading from arguments rather than from a constructor lets a fragment recreated by
            // the framework show the same drawable.
            image = arguments!!.getInt(IMAGE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.intro_item, container, false)
        val foto = view.findViewById<ImageView>(R.id.image)
        foto.setImageResource(image)
        // The background comes from one color resource, the same for every slide.
        foto.setBackgroundColor(resources.getColor(R.color.colorIntroBg))
        return view
    }

    override fun onStart() {
        super.onStart()
        // Installs an UnCaughtException built with the hosting activity as the default handler
        // each time the slide starts.
        Thread.setDefaultUncaughtExceptionHandler(UnCaughtException(activity))
    }

    companion object {
        private val IMAGE = "image"
        private val BG_COLOR = "bg_color"
        
        /**
         * Builds a slide for the given drawable resource id. Callers use this rather than the
         * constructor so the id is kept in the arguments.
         */
        fun newInstance(drawable: Int): IntroFragment {
            val fragment = IntroFragment()

            // "montar" o pacote
            val bundle = Bundle()
            bundle.putInt(IMAGE,drawable) // Ele recebe o parâmetro drawable que é do tipo int e coloca sobre referência image

            fragment.arguments = bundle

            return fragment
        }
    }

}
