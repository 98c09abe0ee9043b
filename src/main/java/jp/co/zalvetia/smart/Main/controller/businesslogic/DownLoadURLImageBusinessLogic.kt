/*
 * Turns the app master response into image URL lists grouped by service and company code, plus
 * per-company error message data. On an IO coroutine it downloads every image and writes the error
 * message JSON into a fresh tmp_Resources folder under the app's files directory. Downloads run
 * one at a time, each awaited with a latch, and they share a failure flag that stops further work
 * once any image fails. When staging ends, the staged tree is merged into the Resources folder and
 * tmp_Resources is deleted. The callback, invoked on the IO thread, reports success only if
 * downloading, JSON writing and the merge all succeeded.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.graphics.Bitmap

import com.bumptech.glide.Glide

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CountDownLatch

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.model.downloadimage.DataForCreateErrorMessageJson
import jp.co.zalvetia.smart.Main.model.downloadimage.DataForDownloadMasterImage
import jp.co.zalvetia.smart.Main.model.downloadimage.ErrorMessagesByTaxiCompanyCode
import jp.co.zalvetia.smart.Main.model.downloadimage.ImageUrlsByTaxiCompanyCode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 会社マスタ一括取得及び画像ダウンロードに関するロジック
 */
class DownLoadURLImageBusinessLogic constructor(
  
  private val manager: StartManager,
  private val context: Context,
  private val getAppMasterResult: GetAppMasterResult
) {
  
  /** 内部ストレージルートフォルダ */
  private val rootDirectory = ContextWrapper(context).filesDir.toString()
  
  /**
   * 会社マスタ一括取得及び画像ダウンロードの開始
   */
  fun start(
    preferences: SharedPreferences,
    nextProcess: Constans.PROCESS_NAME,
    backProcess: Constans.PROCESS_NAME?,
    callback: (ConnectionHelper.Companion.Result<*>) -> Unit
  ) {
    // 例外処理
    if (getAppMasterResult.response == null) {
      // Without a master response there is nothing to download, so the caller gets a timeout
      // result and no folder is touched.
      callback(ConnectionHelper.Companion.Result.timeout(null))
      return
    }
    
    // ダウンロードする画像の情報取得
    val imageData = getDataForDownloadMasterImage(getAppMasterResult.response!!)
    // JSONファイル作成に使用する情報取得
    val jsonData = getDataForCreateErrorMessagesJson()

    // 画像取得処理開始
    CoroutineScope(Dispatchers.IO).launch {
      // The block below runs once, on the IO coroutine, after every download and the JSON step
      // have finished; isFailed is true if any image or JSON file could not be written.
      getUsingDataFromMaster(imageData = imageData, jsonData = jsonData) { isFailed -> // スレッド合流タイミング(multi→sigle)
        /**一時ファイルを完全に削除するパス */
        val targetPathDeleteTmp = rootDirectory + "/tmp_Resources"

        val isMove: Boolean
        // On failure the staged files still go into Resources when no Resources folder exists yet,
        // so a first run keeps whatever was downloaded. An existing Resources folder is left as it
        // is, and the result is failure either way.
        if (isFailed) {
          LogUtils().d("画像のダウンロードおよびJSONファイル作成に失敗")
          // Resourcesフォルダがない場合のみ一時フォルダの内容を移動する
          if (!File(rootDirectory + "/Resources").isDirectory) {
            replaceResourceFolder()
          }
          isMove = false
        } else {
          LogUtils().d("画像のダウンロードおよびJSONファイル作成に成功")
          // tmp_Resources内部ファイル移動
          isMove = replaceResourceFolder()
        }

        // Removes whatever is left of the staging folder on every outcome, including files the
        // merge skipped or could not move; a path that no longer exists does no harm here.
        deleteDirectory(targetPathDeleteTmp)

        // isMove can only be true on the success branch, so success requires the downloads, the
        // JSON and the merge all to have worked.
        if (isMove) {
          // 全ての画像およびJSONファイルの保存に成功
          LogUtils().d("全ての画像およびJSONファイルの保存に成功")
          callback(ConnectionHelper.Companion.Result.success(null))
        } else {
          // 何かしらの不具合のため、保存に失敗
          LogUtils().d("画像およびJSONファイルの保存に失敗")
          callback(ConnectionHelper.Companion.Result.failed(null))
        }
      }
    }
  }

  /**
   * ダウンロードする画像の情報取得
   */
  private fun getDataForDownloadMasterImage(
    resultAppMaster: GetAppMasterResult.ResultAppMaster
  ): ArrayList<DataForDownloadMasterImage> {
    LogUtils().d()

    /** 情報保存用スクリーン配車画像URL一括取得情報クラスリスト */
    val dataForDownloadMasterImageList = ArrayList<DataForDownloadMasterImage>()

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // タクシーオーダリング
    // ///////////////////////////////////////////////////////////////////////////////////////////
    run {

      /** imageUrlsByTaxiCompanyCodeListForFileNameのtaxiCompanyCode、imageUrlsのペアをリスト */
      val imageUrlsByTaxiCompanyCodeListForFileName = ArrayList<ImageUrlsByTaxiCompanyCode>()

      // A company contributes an entry only if at least one of its car types has a non-null
      // imageUrl. For example, imageUrls u1, null, u2 give [u1, u2], while a company whose
      // carTypes is null or all null is dropped.
      if (resultAppMaster.taxiOrderingCarTypes != null) {
        for (companyObject in resultAppMaster.taxiOrderingCarTypes!!) {
          /**
           * companyObjectのcarTypeの中のimageUrl1つ分がcar_typeで、taxiCompanyCodeが会社コード
           */
          val imageUrlsByTaxiCompanyCode = ImageUrlsByTaxiCompanyCode()

          /** carTypesの中のimageUrlsを格納 */
          val resultAppMasterImageUrlList =
            companyObject.carTypes?.mapNotNull { it.imageUrl }
              ?: emptyList()

          // クラスに値を挿入
          imageUrlsByTaxiCompanyCode.taxiCompanyCode = companyObject.taxiCompanyCode
          imageUrlsByTaxiCompanyCode.imageUrls = resultAppMasterImageUrlList
          // 画像URLが空でないときのみ追加する
          if (resultAppMasterImageUrlList.isNotEmpty()) {
            imageUrlsByTaxiCompanyCodeListForFileName.add(imageUrlsByTaxiCompanyCode)
          }
        }
      }
      // 空でないときのみ追加する
      if (imageUrlsByTaxiCompanyCodeListForFileName.isNotEmpty()) {
        // TaxiOrderingCarTypes 群の値を挿入
        val dataForDownloadMasterImage = DataForDownloadMasterImage()
        // The service name becomes the folder name under tmp_Resources and later under Resources,
        // so changing it changes where the images are stored.
        dataForDownloadMasterImage.serviceName = "TaxiOrderingCarTypes"
        dataForDownloadMasterImage.imageUrls = imageUrlsByTaxiCompanyCodeListForFileName
        dataForDownloadMasterImageList.add(dataForDownloadMasterImage)
      }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // 空港送迎
    // ///////////////////////////////////////////////////////////////////////////////////////////
    run {

      /** imageUrlsByTaxiCompanyCodeListForFileNameのtaxiCompanyCode、imageUrlsのペアをリスト */
      val imageUrlsByTaxiCompanyCodeListForFileName = ArrayList<ImageUrlsByTaxiCompanyCode>()

      // Same filtering as the taxi ordering block, applied to airport transfer car types.
      if (resultAppMaster.airportTransferCarTypes != null) {
        for (companyObject in resultAppMaster.airportTransferCarTypes!!) {
          /*
           * companyObjectのcarTypeの中のimageUrl1つ分がcar_typeで、taxiCompanyCodeが会社コード
           */
          val imageUrlsByTaxiCompanyCode = ImageUrlsByTaxiCompanyCode()

          /** carTypesの中のimageUrlsを格納 */
          val resultAppMasterImageUrlList =
            companyObject.carTypes?.mapNotNull { it.imageUrl }
              ?: emptyList()

          // クラスに値を挿入
          imageUrlsByTaxiCompanyCode.taxiCompanyCode = companyObject.taxiCompanyCode
          imageUrlsByTaxiCompanyCode.imageUrls = resultAppMasterImageUrlList
          // 画像URLが空でないときのみ追加する
          if (resultAppMasterImageUrlList.isNotEmpty()) {
            imageUrlsByTaxiCompanyCodeListForFileName.add(imageUrlsByTaxiCompanyCode)
          }
        }
      }
      // 空でないときのみ追加する
      if (imageUrlsByTaxiCompanyCodeListForFileName.isNotEmpty()) {
        // AirportTransferCarTypes 群の値を挿入
        val dataForDownloadMasterImage = DataForDownloadMasterImage()
        dataForDownloadMasterImage.serviceName = "AirportTransferCarTypes"
        dataForDownloadMasterImage.imageUrls = imageUrlsByTaxiCompanyCodeListForFileName
        dataForDownloadMasterImageList.add(dataForDownloadMasterImage)
      }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // 貸切配車
    // ///////////////////////////////////////////////////////////////////////////////////////////
    run {

      /** imageUrlsByTaxiCompanyCodeListForFileNameのtaxiCompanyCode、imageUrlsのペアをリスト */
      val imageUrlsByTaxiCompanyCodeListForFileName = ArrayList<ImageUrlsByTaxiCompanyCode>()

      // Same filtering again, applied to hire car types.
      if (resultAppMaster.hireCarTypes != null) {
        for (companyObject in resultAppMaster.hireCarTypes!!) {
          /*
           * companyObjectのcarTypeの中のimageUrl1つ分がcar_typeで、taxiCompanyCodeが会社コード
           */
          val imageUrlsByTaxiCompanyCode = ImageUrlsByTaxiCompanyCode()

          /** carTypesの中のimageUrlsを格納 */
          val resultAppMasterImageUrlList =
            companyObject.carTypes?.mapNotNull { it.imageUrl }
              ?: emptyList()

          // クラスに値を挿入
          imageUrlsByTaxiCompanyCode.taxiCompanyCode = companyObject.taxiCompanyCode
          imageUrlsByTaxiCompanyCode.imageUrls = resultAppMasterImageUrlList
          // 画像URLが空でないときのみ追加する
          if (resultAppMasterImageUrlList.isNotEmpty()) {
            imageUrlsByTaxiCompanyCodeListForFileName.add(imageUrlsByTaxiCompanyCode)
          }
        }
      }
      // 空でないときのみ追加する
      if (imageUrlsByTaxiCompanyCodeListForFileName.isNotEmpty()) {
        // HireCarTypes 群の値を挿入
        val dataForDownloadMasterImage = DataForDownloadMasterImage()
        dataForDownloadMasterImage.serviceName = "HireCarTypes"
        dataForDownloadMasterImage.imageUrls = imageUrlsByTaxiCompanyCodeListForFileName
        dataForDownloadMasterImageList.add(dataForDownloadMasterImage)
      }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // サービスバナー関連
    // ///////////////////////////////////////////////////////////////////////////////////////////
    run {

      /** imageUrlsByTaxiCompanyCodeListForFileNameのtaxiCompanyCode、imageUrlsのペアをリスト */
      val imageUrlsByTaxiCompanyCodeListForFileName = ArrayList<ImageUrlsByTaxiCompanyCode>()

      // Unlike the car type blocks, every banner is added, with its ID as the folder name and its
      // single imageUrl, even a blank one; blank URLs are skipped only later in the download loop.
      if (resultAppMaster.serviceBanners != null) {
        for (serviceBannerObject in resultAppMaster.serviceBanners!!) {
          /*
           * サービスバナーIDを会社コードの代わりに使用する
           */
          val imageUrlsByTaxiCompanyCode = ImageUrlsByTaxiCompanyCode()

          // クラスに値を挿入
          imageUrlsByTaxiCompanyCode.taxiCompanyCode = serviceBannerObject.serviceBannerId.toString()
          imageUrlsByTaxiCompanyCode.imageUrls = listOf(serviceBannerObject.imageUrl)
          imageUrlsByTaxiCompanyCodeListForFileName.add(imageUrlsByTaxiCompanyCode)
        }
      }
      // 空でないときのみ追加する
      if (imageUrlsByTaxiCompanyCodeListForFileName.isNotEmpty()) {
        // ServiceBanners 群の値を挿入
        val dataForDownloadMasterImage = DataForDownloadMasterImage()
        dataForDownloadMasterImage.serviceName = "ServiceBanners"
        dataForDownloadMasterImage.imageUrls = imageUrlsByTaxiCompanyCodeListForFileName
        dataForDownloadMasterImageList.add(dataForDownloadMasterImage)
      }
    }

    // Holds at most four groups, in the order taxi ordering, airport transfer, hire, banners, with
    // empty groups omitted; this order is also the download order.
    return dataForDownloadMasterImageList
  }

  /**
   * JSONファイル作成に使用する情報取得
   */
  private fun getDataForCreateErrorMessagesJson(): DataForCreateErrorMessageJson {
    LogUtils().d()

    /** JSONファイルに記載する情報クラスリスト */
    val dataForCreateErrorMessageJson = DataForCreateErrorMessageJson()
    val errorMessagesDataList = ArrayList<ErrorMessagesByTaxiCompanyCode>()

    // A null response or a null errorMessages list yields no entries. Companies whose message list
    // is null or empty are dropped, so no empty JSON file is written for them.
    getAppMasterResult.response?.errorMessages?.forEach { errorMessagesObject ->
      val errorMessagesData = ErrorMessagesByTaxiCompanyCode()

      errorMessagesData.taxiCompanyCode = errorMessagesObject.taxiCompanyCode
      errorMessagesData.errorMessagesJson.errorMessages =
        errorMessagesObject.errorMessages ?: ArrayList()

      if (errorMessagesData.errorMessagesJson.errorMessages.isNotEmpty()) {
        errorMessagesDataList.add(errorMessagesData)
      }
    }
    if (errorMessagesDataList.isNotEmpty()) {
      // The list is only replaced when at least one company qualified; otherwise the object keeps
      // its default, which the download step checks to decide whether to write JSON at all.
      dataForCreateErrorMessageJson.errorMessages = errorMessagesDataList
    }
    return dataForCreateErrorMessageJson
  }

  /**
   * 画像ダウンロードに使用する情報を取得した時のイベント(CallBack)
   * @param imageData
   */
  private fun getUsingDataFromMaster( imageData: ArrayList<DataForDownloadMasterImage>, jsonData: DataForCreateErrorMessageJson, callback:(Boolean)->Unit) {
    LogUtils().d()

    // Shared by every download coroutine. Once it is set, the remaining services and companies are
    // skipped and pending URLs return without downloading.
    var isFailed = false
    // 基点パス
    val targetPath =
      ( rootDirectory + "/tmp_Resources").also { path ->
        deleteDirectory(path)
        // The staging folder is wiped and recreated on each call, so files from an earlier run
        // never mix in. mkdir results are not checked; a missing folder shows up later as a failed
        // file creation.
        File(path).mkdir()
      }

    // サービスごとのループ
    for (dataForDownloadMasterImage in imageData) {
      // 失敗確認フラグ
      if (isFailed) continue

      // ベースパスの修正
      val targetPathServiceNeme = "$targetPath/${dataForDownloadMasterImage.serviceName}".also { path ->
        File(path).mkdir()
      }

      // 会社コードごとのループ
      for (imageUrlsByTaxiCompanyCode in dataForDownloadMasterImage.imageUrls) {
        if (isFailed) continue

        // ベースパスの修正(会社コードごと)
         val targetPathTaxiCompanyCode =
           "$targetPathServiceNeme/${imageUrlsByTaxiCompanyCode.taxiCompanyCode}".also { path ->
             File(path).mkdir()
           }

        // 画像url毎のループ
        for (url in imageUrlsByTaxiCompanyCode.imageUrls) {
               // URLs that are blank or contain only whitespace are skipped without marking
               // failure, which covers banners with no image.
               if (url.trim() == "") {
                 LogUtils().d("画像なし: ${imageUrlsByTaxiCompanyCode.taxiCompanyCode}")
                 continue
               }

               // Each URL gets its own coroutine, but the loop waits on a one-count latch before
               // moving to the next URL, so images download strictly one after another.
               val countDownLatch = CountDownLatch(1)
               CoroutineScope(Dispatchers.IO).launch {

                 // 失敗時処理停止確認フラグ
                 if(isFailed){
                   // The latch must be released even when skipping, or the await below would block
                   // forever.
                   countDownLatch.countDown()
                   return@launch
                 }

                 // downloadAndSaveImage ends every path, including exceptions, in a callback call,
                 // so the latch is counted down.
                 downloadAndSaveImage(targetPath = targetPathTaxiCompanyCode, urlString = url){ saveSuccess ->
                  if (!saveSuccess) {
                    LogUtils().d("画像ダウンロード失敗:[$url]")
                    isFailed = true
                  }
                   countDownLatch.countDown()
                }
              }

          // Blocking here is what makes the surrounding loops sequential; it relies on the latch
          // being released on every branch above.
          countDownLatch.await()
        }
      }
    }

    LogUtils().d("画像ダウンロード処理完了")
    // JSON is written only when there are error messages, even after an image failure. A JSON
    // failure forces the result to failed, while a JSON success keeps the image result.
    if (jsonData.errorMessages.isNotEmpty()) {
      if (createErrorMessagesJson(jsonData)) {
        callback(isFailed)
      } else {
        callback(true)
      }
    } else {
      callback(isFailed)
    }

  }

  /**
   * jsonファイル作成
   */

  private fun createErrorMessagesJson(dataForCreateErrorMessageJsonList: DataForCreateErrorMessageJson): Boolean {
    // Files go to tmp_Resources/errorMessages/<company code>/errorMessages.json, so the merge step
    // moves them like any service folder.
    LogUtils().d("エラーメッセージのJSONファイル作成開始")

    /** 成功状態 */
    var isCreateSuccess = false

    try {
      //
      // ベースファイルの作成
      //
      val targetPath = rootDirectory + "/tmp_Resources"
      val targetPathServiceNeme = "$targetPath/errorMessages".also {errPath->  File(errPath).mkdir() }

      // Starts as success once the folders are set up, so an empty input list returns true.
      isCreateSuccess = true
      for (errorMessagesData in dataForCreateErrorMessageJsonList.errorMessages) {

        val targetPathJson = "$targetPathServiceNeme/${errorMessagesData.taxiCompanyCode}".also {  path->
          File(path).mkdir()
        }
        //
        // ファイルの作成
        //
        val file = File("$targetPathJson/errorMessages.json")
        // createNewFile returns false when the file already exists, for example when two entries
        // share a company code. That marks failure, but the loop goes on with the remaining
        // companies.
        if (file.createNewFile()) {
          LogUtils().d("jSONファイル \"$file\"")

          // ファイルにデータを入力

          // JSONファイル作成
          val jsonString = Json.encodeToString(errorMessagesData.errorMessagesJson)
          file.writeText(jsonString)

          LogUtils().dData("jSONファイル作成成功 $jsonString")
        } else {
          LogUtils().d("jSONファイル作成失敗")
          isCreateSuccess = false
        }
      }
    } catch (err: IOException) {
      // An IOException stops the loop and leaves any files already written in the staging folder.
      LogUtils().d("jSONファイル作成失敗")
      //JSONファイルが作成できなかったときは全体失敗とする
      isCreateSuccess = false

    }

    return isCreateSuccess
  }

  /**
   * 画像のURLからファイル名を取得します
   *
   * @param url
   * @return ファイル名
   */
  private fun getFileNameOfUrl(url: String): String {
    val lastSlash = url.lastIndexOf('/')
    return url.substring(lastSlash + 1, url.length)
  }

  /**
   * [urlString]から画像をダウンロードし、URLのファイル名で[targetPath]に保存します
   *
   * @param targetPath 保存先フォルダパス
   * @param urlString 画像ダウンロード先URL
   * @param callback 保存に成功したかどうかを受け取る
   */
  private fun downloadAndSaveImage(targetPath: String, urlString: String, callback: (Boolean)->Unit) {
    LogUtils().d("画像URL: $urlString")
    try {
      // Glide's submit().get() blocks until the bitmap is loaded, so this must run off the main
      // thread. Load errors, and a context that is not an Activity, throw and end in the outer
      // catch with callback(false).
      val bitmap = Glide.with(context as Activity).asBitmap().load(urlString).submit().get()

      try {
        //保存失敗時例外処理
        /** 画像ファイル名 */
        val saveFileName = getFileNameOfUrl(urlString)
        /** ファイル */
        val file = File("$targetPath/$saveFileName")
        // 既存のファイルを削除
        if (file.exists()) {
          // If the old file cannot be deleted, createNewFile below returns false and the save is
          // reported as failed.
          file.delete()
        }

        // ファイルの作成
        if (file.createNewFile()) {
          // ファイル出力ストリームを作成
          val out = FileOutputStream(file)

          // 画像をPNG形式で圧縮してファイルに保存
          val isCompressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
          // The stream is closed before the result is reported. The saved content is PNG whatever
          // extension the URL's file name has.
          out.close()
          if (isCompressed) {
            LogUtils().d("一時リソースフォルダへの画像保存成功 $file")
            callback(true)
          } else {
            LogUtils().d("保存先ファイル作成失敗")
            callback(false)
          }
        } else {
          LogUtils().d("FileOutputStream型に変換失敗 $file")
          callback(false)
        }
      } catch (fail: IOException) {
        // 保存先パスのファイル作成でエラーが発生した場合の処理
        LogUtils().d("保存先ファイル作成失敗")
        callback( false)
      }
    } catch (e: Exception) {
      LogUtils().d("画像ダウンロード失敗")
      callback( false)
    }
  }

  /**
   * 漏れなく置き換えるメソッド
   */
  private fun replaceResourceFolder(): Boolean {
    // The result is false if any staged folder fails to copy or restore; the loop still goes on
    // with the other folders.
    LogUtils().d()
    var isAllMove = true

    /** 一時ファイルパス */
    val tmpfilePath = "$rootDirectory/tmp_Resources"
    /** 置き換え先ファイルパス */
    val resourceFolderPath = "$rootDirectory/Resources"

    val tempDir = File(tmpfilePath)
    val resourceDir = File(resourceFolderPath)

    // Resourcesフォルダがない場合は一時フォルダごと移動する
    if (!resourceDir.exists()) {
      // First run: the whole staging tree is copied as Resources. copyRecursively throws on any
      // error, so a partial copy reports failure and the staging folder is not deleted here.
      LogUtils().d("リソースフォルダがない")
      try {
        tempDir.copyRecursively(resourceDir)
        tempDir.deleteRecursively()
        LogUtils().d("リネーム成功 $tempDir → $resourceDir")
      } catch (e: Exception) {
        LogUtils().d("リネーム失敗 $tempDir → $resourceDir")
        isAllMove = false
      }
      return isAllMove
    }

    // 一時フォルダ下位の全ファイルをループ
    tempDir.list()?.forEach { item ->

      // フォルダのみ選択
      if (!File("$tmpfilePath/$item").isDirectory) {
        // Plain files directly under tmp_Resources are not moved; they go when the staging folder
        // is deleted afterwards.
        return@forEach
      }

      // リソースフォルダでの内部サービス名のパス

       val tempTarget = "$tmpfilePath/$item"
       val resourceTarget = "$resourceFolderPath/$item"

      //　フォルダの移動
      try {
        val destinationDir = File(resourceTarget)
        val sourceTarget = File(tempTarget)

        //リソースフォルダに移動先のファイルが存在するか
        if(!destinationDir.exists()){
          // A service folder that is new to Resources is copied in whole.
          LogUtils().d("リソースフォルダに $resourceTarget がない")
          try {
            sourceTarget.copyRecursively(destinationDir)
            sourceTarget.deleteRecursively()
            LogUtils().d("リソースフォルダに移動成功 $tempTarget → $resourceTarget")
          }catch (file: IOException) {
            LogUtils().d("リソースフォルダに移動失敗 $tempTarget → $resourceTarget")
            isAllMove = false
          }
          return@forEach
        }

        LogUtils().d("リソースフォルダに $resourceTarget があ" +
          "る")
        // Otherwise the merge works per company folder one level down. Company folders that exist
        // only in Resources are kept as they are.
        val children = File(tempTarget).list() ?: return@forEach
        for (oldInnerItem in children) {
           //JSONフォルダー以降のフォルダ名
          val sourceInnerPath = "$tempTarget/$oldInnerItem"
          if(!File(sourceInnerPath).isDirectory){
            continue
          }
          // 移動先のフォルダ エラーメッセージの日本語など
          val destinationInnerItem = "$resourceTarget/$oldInnerItem"
          val destinationDeleteInnerItem = "$resourceTarget/delete_$oldInnerItem"
          //対象ファイルでリソースフォルダ入れない場合名前を替える変える。
          try {
            // A company folder that is new to Resources is copied in, and the loop moves on.
            if(!File(destinationInnerItem).exists()) {
              File(sourceInnerPath).copyRecursively(File(destinationInnerItem))
              File(sourceInnerPath).deleteRecursively()
              continue
            }
            //対応ファイ歳にバックアップ用のファイルがある場合、一旦消す
            if(File(destinationDeleteInnerItem).exists()){
              File(destinationDeleteInnerItem).deleteRecursively()
            }
            //対応ファイ歳にバックアップ用のファイルがない場合、名前を変える
            File(destinationInnerItem).copyRecursively(File(destinationDeleteInnerItem))
            // By this point the existing company folder has been copied to delete_<name>, with any
            // older backup removed first. It is now replaced as a whole, so old image files
            // missing from the new download disappear, and the backup is dropped afterwards.
            try {
              //古いファイルを削除
              File(destinationInnerItem).deleteRecursively()
              //リソースフォルダに移動
              File(sourceInnerPath).copyRecursively(File(destinationInnerItem))
              File(sourceInnerPath).deleteRecursively()
              //失敗時のためにとっておいたファイルを消す
              File(destinationDeleteInnerItem).deleteRecursively()
              continue
            }catch(file:IOException) {
              // バックアップから元に戻す
              File(destinationInnerItem).deleteRecursively()
              // On a failed replacement the destination is rebuilt from the backup. If this
              // restore throws as well, the empty catch below takes it and the backup folder stays
              // behind.
              File(destinationDeleteInnerItem).copyRecursively(File(destinationInnerItem), overwrite = true)
            }
          }catch (file:IOException){

          }
          // Reached only when a company folder was not finished by a continue, that is after a
          // restore or a failed backup, so the merge is reported as failed.
          isAllMove = false
        }
      }catch (error :Exception){
        // Any other exception for a service folder marks failure and moves on to the next folder.
        isAllMove = false
      }
    }

    return isAllMove
  }

    /**
  * ディレクトリの削除
    * @param targetPath 削除対象のパス
    */
  private fun deleteDirectory(targetPath: String) {
    LogUtils().d()

    val target = File(targetPath)

    // A directory is deleted with its contents. Anything else goes through File.delete, which
    // returns false rather than throwing for a missing path. Results are ignored.
    if (target.isDirectory) {
      target.deleteRecursively()
    } else {
      target.delete()
    }
  }
}
