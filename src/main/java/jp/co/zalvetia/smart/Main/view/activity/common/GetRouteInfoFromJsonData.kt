/*
 * Turns the first route of a parsed JSON result into map coordinates, then into the app's own
 * point type. getSteps reads only routes[0].legs[0], so an empty routes or legs list makes the
 * indexing throw. It puts that leg's start location first, then appends the points decoded from
 * each step's string in the standard encoded polyline format. getPoints copies what getSteps
 * returns, in order, into CommonArgs.LatLngData.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import com.google.android.gms.maps.model.LatLng

import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.geocoding.GeoCodingJSONResult

class GetRouteInfoFromJsonData {
    //引数に指定されたJSONデータを解析して経路座標を取得する
    /**
     * GeoCodingJSONResult -> ArrayList<LatLng>
     */
    fun getSteps(json: GeoCodingJSONResult): ArrayList<LatLng> {
        // ポリライン用座標配列
        val steps: ArrayList<LatLng> = arrayListOf()

        LogUtils().d(json.toString())

        // 始点をセットする
        steps.add(
            LatLng(
                json.routes[0].legs[0].start_location.lat,
                json.routes[0].legs[0].start_location.lng
            )
        )

        // 経路の座標を取得して配列へ格納
        run loop@{
            var steps_index = 0

            // ステップルートを全部回る
            while (json.routes[0].legs[0].steps.size > steps_index) {
                val leg = json.routes[0].legs[0].steps[steps_index]
                steps_index++  // ステップルートのカウントアップ

                val poly = leg.polyline.points
                val polyline = poly.toByteArray()

                // ステップごとに座標の累積値を初期化する
                var lat = 0
                // Each step's string carries deltas counted from zero, so the running sums restart
                // here instead of carrying over from the previous step.
                var lng = 0

                // ステップルートの経路座標を算出
                var polyline_index = 0
                while (polyline_index < polyline.size) {
                    var b_sft = 0
                    var b_pre = 0

                    // 緯度取得
                    while (true) {
                        // Each byte minus 63 holds a 5-bit chunk, least significant first, with
                        // 0x20 set while more chunks follow; the loop also stops at the end of the
                        // data.
                        var b = polyline[polyline_index++] - 63.toByte()
                        b_pre = b_pre or (b and 0x1F shl b_sft).toInt()
                        b_sft += 5
                        if (!(b >= 0x20 && polyline_index < polyline.size)) break
                    }

                    // If the latitude used up the last byte, no longitude is left, so decoding of
                    // this step ends without adding a point.
                    if (polyline_index >= polyline.size) {
                        break
                    }

                    // Undoes the sign folding, where an odd value is negative: byte 'A' (65) gives
                    // 2 and adds 1, while byte '@' (64) gives 1 and adds ~0 = -1.
                    lat +=
                        if (b_pre and 0x1 != 0x0) (b_pre shr 0x1).inv() else b_pre shr 0x1
                    b_sft = 0
                    b_pre = 0

                    // 経度取得
                    var b = 0
                    while (true) {
                        b =
                            polyline[polyline_index++] - 63.toByte()
                        b_pre = b_pre or (b and 0x1F shl b_sft).toInt()
                        b_sft += 5
                        if (!(b >= 0x20 && polyline_index < polyline.size)) break
                    }

                    // 経度の途中でデータが終わった場合は打ち切る
                    if (polyline_index >= polyline.size && b >= 0x20) {
                        break
                    }

                    lng += if (b_pre and 0x1 != 0x0) (b_pre shr 0x1).inv() else b_pre shr 0x1

                    // 取得済みの経路座標配列に加える
                    steps.add(LatLng(lat.toDouble() / 1E5, lng.toDouble() / 1E5))
                }
            }
        }


        return steps
    }

    // 経路線を作製するのに座標データのリストをCommonArgs.LatLngDataに変換しnPointという名前のArrayListに格納していく
    /**
     * ArrayList<LatLng> -> ArrayList<CommonArgs.LatLngData>
     */
    fun getPoints(steps: ArrayList<LatLng>): ArrayList<CommonArgs.LatLngData> {

        var nPoint: ArrayList<CommonArgs.LatLngData> = arrayListOf()

        LogUtils().d()
        for (index in 0 until steps.size) {
            val capsule = CommonArgs.LatLngData()
            capsule.lat = steps[index].latitude
            capsule.lon = steps[index].longitude
            nPoint.add(capsule)
        }

        return nPoint
    }
}
