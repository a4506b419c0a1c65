package com.cyvodor.cairn

import android.app.Activity
import android.view.View
import android.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.cyvodor.cairn.util.boolPref
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CairnPlanTest {
    fun RecyclerView.clickItem(i: Int) {
        ShadowLooper.idleMainLooper()
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun explore() {
        android.provider.Settings.Global.putInt(Screens.app.contentResolver, android.provider.Settings.Global.AIRPLANE_MODE_ON, 0)
        Screens.app.boolPref["GUEST"] = true
        val main = Screens.launch() as MainActivity
        main.findViewById<View>(R.id.searchBar).performClick()
        main.findViewById<SearchView>(R.id.searchView).setQuery("Ape Cave", false)
        ShadowLooper.idleMainLooper()
        println(Screens.describe(main))
        main.findViewById<RecyclerView>(R.id.searchResultsRecyclerView).clickItem(0)
        println(Screens.describe(main))
        val cta = main.findViewById<View>(R.id.CTAButton)
        val going = main.findViewById<View>(R.id.ImGoingHereButton)
        println("cta ${cta.visibility} going ${going.visibility}")
        if (going.visibility == View.VISIBLE) { going.performClick(); main.findViewById<View>(R.id.notifyContactsButton).performClick() } else cta.performClick()
        val tp = Screens.follow(TimePickerActivity::class.java)
        println(Screens.describe(tp))
        tp.findViewById<RecyclerView>(R.id.dayRecyclerView).clickItem(1)
        println(Screens.describe(tp))
        tp.findViewById<RecyclerView>(R.id.timeRecyclerView).clickItem(1)
        val sc = Screens.follow(SafetyCircleActivity::class.java)
        println(Screens.describe(sc))
        sc.findViewById<View>(R.id.noContactsLayout).findViewById<View>(R.id.noContactsLayout)
        sc.OnClickAddContact(sc.findViewById(R.id.noContactsLayout))
        val ac = Screens.follow(AddContactActivity::class.java)
        println(Screens.describe(ac))
        println("dialog " + ShadowDialog.getLatestDialog())
        ac.findViewById<android.widget.EditText>(R.id.name1).setText("Ann Lee")
        ac.findViewById<android.widget.EditText>(R.id.emailOrPhone1).setText("+1 206 555 0100")
        ac.findViewById<View>(R.id.add_button_text_entry).performClick()
        ShadowLooper.idleMainLooper()
        println(Screens.describe(ac))
        println("dialog " + ShadowDialog.getLatestDialog()?.let { Screens.describe(it.ownerActivity ?: ac) })
        ac.onClickDone(ac.findViewById(R.id.doneButtonCheckmark))
        val msg = Screens.follow(CairnMessageActivity::class.java)
        println(Screens.describe(msg))
        msg.findViewById<RecyclerView>(R.id.messageRecyclerView).clickItem(2)
        msg.OnClickOK(msg.findViewById(R.id.textInputEdit))
        val st = Screens.follow(StartCairnActivity::class.java) as StartCairnActivity
        println(Screens.describe(st))
        println(com.cyvodor.cairn.models.PreStartCairnManager.preStartCairn)
        st.findViewById<View>(R.id.sendButton).performClick()
        println(Screens.nextIntent())
    }
}
