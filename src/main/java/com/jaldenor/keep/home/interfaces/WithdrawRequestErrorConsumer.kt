/*
 * Reports a failed cancel request with a generic error toast, then re-enables cell clicks and
 * closes the dialog.
 */
package com.jaldenor.keep.home.interfaces

import android.widget.Toast

import com.jaldenor.keep.R

import io.reactivex.functions.Consumer

internal class WithdrawRequestErrorConsumer(internal val owner: WithdrawRequestClickListener) : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        Toast.makeText(owner.safeContext,owner.safeContext.getString(R.string.unknown_error),Toast.LENGTH_LONG).show()

        // Unlike the success path, this path does not refresh the fragment, so the list keeps its
        // current contents.
        owner.fragment.isCellClickable = true
        owner.dialog.dismiss()
    }
}
