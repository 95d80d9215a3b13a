/*
 * Checks the view-binding property delegates for activities, fragments and ViewComponent, and the
 * binding adapters for corners, visibility and image loading. TestBinding wraps any view and
 * counts its bind calls in a shared counter. That count lets the test show that each delegate
 * binds once and then hands back the same object. The fixture activity and fragment each supply a
 * bare FrameLayout as their content.
 */
package com.cytero.utils.ui

import android.graphics.Outline
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.cytero.idleUntil
import com.cytero.utils.ui.binding.ViewBindingAdapters.bindCornerRadius
import com.cytero.utils.ui.binding.ViewBindingAdapters.bindInvisible
import com.cytero.utils.ui.binding.ViewBindingAdapters.bindVisible
import com.cytero.utils.ui.binding.ViewBindingAdapters.loadImageByUrl
import com.cytero.utils.ui.component.ViewComponent
import com.cytero.utils.ui.component.viewBinding
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.cytero.utils.ui.activity.viewBinding as activityViewBinding
import com.cytero.utils.ui.fragment.viewBinding as fragmentViewBinding

class TestBinding(private val root: View) : ViewBinding {
    override fun getRoot() = root

    companion object {
        /**
         * Static across tests, so delegatesBindOnce resets it before counting.
         */
        var binds = 0
        fun bind(view: View) = TestBinding(view).also { binds++ }
    }
}

class BindingActivity : ComponentActivity() {
    /**
     * The test expects the bound root to be the FrameLayout set as content in onCreate.
     */
    val binding: TestBinding by activityViewBinding(TestBinding::bind)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
    }
}

class BindingFragment : Fragment() {
    /**
     * The bound root is expected to be the view returned by onCreateView.
     */
    val binding: TestBinding by fragmentViewBinding(TestBinding::bind)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext())
}

class Card(override val containerProvider: () -> ViewGroup) : ViewComponent {
    var created = 0
    /**
     * The first lambda builds the binding from the container, and the second runs after creation;
     * created counts those runs.
     */
    val binding by viewBinding({ TestBinding(FrameLayout(it.context)) }) { created++ }
}

@RunWith(RobolectricTestRunner::class)
class BindingTest {

    @Test
    fun delegatesBindOnce() {
        TestBinding.binds = 0
        val activity = Robolectric.buildActivity(BindingActivity::class.java).setup().get()
        // Two reads give the same object, so the activity binding is made once.
        assertSame(activity.binding, activity.binding)
        assertSame(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0), activity.binding.root)

        val fragment = BindingFragment()
        val host = startHost()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertSame(fragment.binding, fragment.binding)
        assertSame(fragment.requireView(), fragment.binding.root)
        // One bind for the activity and one for the fragment, despite four reads between them.
        assertEquals(2, TestBinding.binds)

        // containerProvider makes a new FrameLayout on each call, so a second creation would show
        // up as created = 2.
        val card = Card { FrameLayout(host) }
        assertSame(card.binding, card.binding)
        assertEquals(1, card.created)
    }

    @Test
    fun adaptersShapeLoadAndShowViews() {
        val host = startHost()
        val exactly = View.MeasureSpec.EXACTLY
        // Measured to 100 by 50 so the outline provider has a size to work with; no layout pass is
        // run.
        val view = View(host).apply { measure(View.MeasureSpec.makeMeasureSpec(100, exactly), View.MeasureSpec.makeMeasureSpec(50, exactly)) }
        view.bindCornerRadius(8f)
        // The radius is read from the provider the adapter installed, and clipping is turned on so
        // the content follows the rounded corners.
        val outline = Outline().also { view.outlineProvider.getOutline(view, it) }
        assertEquals(8f, outline.radius)
        assertTrue(view.clipToOutline)

        // bindVisible(false) hides with GONE, while bindInvisible(true) hides with INVISIBLE and
        // keeps the view's space; bindInvisible(false) shows it again.
        view.bindVisible(false)
        assertEquals(View.GONE, view.visibility)
        view.bindInvisible(true)
        assertEquals(View.INVISIBLE, view.visibility)
        view.bindInvisible(false)
        assertEquals(View.VISIBLE, view.visibility)

        val file = File(host.cacheDir, "photo.png")
        // A real 6 by 4 PNG on disk; the adapter takes its absolute path as the URL.
        ImageIO.write(BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", file)
        val image = ImageView(host)
        host.setContentView(image, ViewGroup.LayoutParams(60, 40))
        image.loadImageByUrl(file.absolutePath)
        // Loading finishes asynchronously, so the main thread is idled until a drawable is set.
        idleUntil { image.drawable != null }
        // The drawable keeps the image's own 6 by 4 size rather than the 60 by 40 the view is
        // given.
        assertEquals(6 to 4, image.drawable.intrinsicWidth to image.drawable.intrinsicHeight)
    }
}
