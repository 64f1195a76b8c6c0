/*
 * Epoxy row that hosts StatsDatePicker and, on each bind, pushes the store's current stats range
 * into it. The picker falls back to its own default range when either end is null.
 */
package com.garvira.android.features.courses

import android.view.View
import app.core.AppComponent
import com.garvira.android.R
import com.garvira.android.features.courses.stats.StatsDatePicker
import com.garvira.android.ui.base.BaseEpoxyModel

class DateSelectorEpoxyModel() : BaseEpoxyModel(R.layout.epoxy_date_selector),
        AppComponent {
    init {
        id("DateSelectorEpoxyModel")
    }

    override fun bind(view: View) {
        super.bind(view)
        val datePicker = view.findViewById<StatsDatePicker>(R.id.stats_date_picker)
        datePicker.updateTimeRange(store.state.courses.statsStartTime, store.state.courses.statsEndTime)
    }
}
