/*
 * Click listener that ignores the clicked view and opens the car type's priceOverwriteTextUrl with
 * an ACTION_VIEW intent, so the system picks an app to show it.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.content.Intent
import android.net.Uri
import android.view.View

import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult

class TransportationFareTextClickListener1 (val carType: GetCarTypesResult.AirportTransferCarTypes, val activity: InputReservationInfoATActivity) : Function1<View, Unit> {
    override fun invoke(view: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        // startActivity throws ActivityNotFoundException if no installed app can handle the parsed
        // URI.
        intent.data = Uri.parse(carType.priceOverwriteTextUrl)
        activity.startActivity(intent)
    }
}
