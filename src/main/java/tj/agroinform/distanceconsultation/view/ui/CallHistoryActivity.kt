/*
 * Shows the call history in a vertical RecyclerView and opens company details when a row's company
 * info is tapped. The CallHistoryViewModel comes from ViewModelProviders and is asked to load its
 * data. Its mAllCallHistory LiveData then feeds each new list into CallHistoryListAdapter. The
 * activity is the adapter's click listener, and each tap is resolved against the list the adapter
 * holds at that moment.
 */
package tj.agroinform.distanceconsultation.view.ui

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.disposables.CompositeDisposable

import java.io.Serializable

import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.model.CallHistory
import tj.agroinform.distanceconsultation.view.adapter.CallHistoryListAdapter
import tj.agroinform.distanceconsultation.viewmodel.CallHistoryViewModel

class CallHistoryActivity : AppCompatActivity(), CallHistoryListAdapter.OnCompanyListener {

    private val disposables = CompositeDisposable()
    private var adapter: CallHistoryListAdapter? = null
    var mCallHistories: List<CallHistory> = emptyList()
    private var mCallHistoryViewModel: CallHistoryViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_history)

        adapter = CallHistoryListAdapter(applicationContext, this)

        var recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView?.layoutManager= LinearLayoutManager(applicationContext)
        recyclerView?.adapter = adapter

        mCallHistoryViewModel = ViewModelProviders.of(this).get(CallHistoryViewModel::class.java)
        mCallHistoryViewModel!!.getData()
        // With the activity as lifecycle owner, updates arrive only while it is active and the
        // observer is removed on destroy. A null list leaves the adapter's current rows unchanged.
        mCallHistoryViewModel!!.mAllCallHistory!!.observe(this, Observer { callHistories ->
            if (callHistories != null)
                adapter!!.setCallHistory(callHistories)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!disposables.isDisposed)
            disposables.dispose()
    }

    override fun onCompanyInfoClick(position: Int) {
        // The position indexes the adapter's own list, so it matches the row that was on screen
        // when tapped. The company id is sent as a Serializable extra under the key
        // selected_company.
        var companyId = adapter!!.mCallHistories.get(position).companyId
        var intent = Intent(applicationContext, CompanyDetailActivity::class.java)
        intent.putExtra("selected_company", companyId as Serializable?)
        startActivity(intent)
    }


}
