/*
 * Collects a name for a new group channel and passes it on to the member search screen. onCreate
 * sets a toolbar title and back arrow, then wires two pieces together. A text watcher keeps the
 * next button enabled only while the field holds text. The button's handler checks the name again,
 * hides the keyboard, opens SearchMemberActivity with the name, and closes this screen.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import com.jaldenor.keep.R
import com.jaldenor.keep.searchmember.interfaces.SearchMemberActivity
import androidx.databinding.DataBindingUtil
import com.jaldenor.keep.databinding.ActivityNewGroupChannelBinding

class NewGroupChannelActivity : AppCompatActivity() {
    private lateinit var binding: ActivityNewGroupChannelBinding
    companion object {
        /**
         * Builds a plain explicit intent with no extras, because this screen reads nothing from
         * its intent.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, NewGroupChannelActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_new_group_channel)
        setSupportActionBar(binding.toolbar)

        // Display Back button
        supportActionBar?.title = getString(R.string.add_channel)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24_dp)

        binding.btnNext.setOnClickListener {
            // Sets or clears the "required" error before the check below, which reads the error as
            // the result of validation; an empty field shows the message and nothing else happens.
            binding.editNewChannelName.error = if (TextUtils.isEmpty(binding.editNewChannelName.text)) getString(R.string.required) else null

            if (binding.editNewChannelName.error == null) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Hides the keyboard through the focused view's window token before leaving the
                // screen.
                imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)

                val intent = SearchMemberActivity.createIntentNewGroup(this, binding.editNewChannelName.text.toString())
                startActivity(intent)

                // Finishing removes this screen from the back stack, so going back from member
                // search skips it.
                finish()
            }
        }
        binding.editNewChannelName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                // Typing "a" enables the button and deleting it disables it again; a null editable
                // also disables it.
                binding.btnNext.isEnabled = editable != null && editable.isNotEmpty()
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // handle arrow click here
        return if (item.itemId == android.R.id.home) {
            finish() // close this activity
            true
        } else super.onOptionsItemSelected(item)
    }
}
