/*
 * Sends timeline requests to SOP.dataSource: a paged listing, a single multipart photo upload, a
 * multipart article post with text fields and image files, and a photo post wrapped in PostPhotos.
 * Each returns a Single or a Completable that runs on a new thread and delivers on the Android
 * main thread. File contents are read only when the request body is written.
 */
package com.jaldenor.keep.source.remote

import com.jaldenor.keep.source.remote.base.PostPhotos
import com.jaldenor.keep.source.remote.base.SOP
import com.jaldenor.keep.source.remote.entity.TimeLine
import com.jaldenor.keep.source.remote.entity.UploadPhoto
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object TimelineDataSource {

	/**
	 * Pairs an image file with its MIME type string for postArticle. A type that cannot be parsed
	 * falls back to image/jpeg.
	 */
	data class PostArticleImage (
		val file: File,
		val contentType: String
	)

    fun list(friends: Int, company: Int, search: String, page: Int): Single<TimeLine> {
        /**
         * The service takes page before search, so the arguments are passed in a different order
         * from this method's parameters.
         */
        return SOP.dataSource
            .timeline(
                friends,
                company,
                page,
                search
            )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
    }

	/**
	 * The image is sent as a form part named file, with the file's own name as the filename. A
	 * contentType that toMediaTypeOrNull cannot parse, such as jpeg without a slash, is sent as
	 * image/jpeg.
	 */
	fun uploadPhoto( image: File, contentType: String ): Single<UploadPhoto> {
		return SOP.dataSource
			.uploadPhoto(
				MultipartBody.Part.createFormData(
					"file",
					image.name,
					image.asRequestBody(contentType.toMediaTypeOrNull() ?: "image/jpeg".toMediaTypeOrNull())
				)
			).subscribeOn(Schedulers.newThread())
			.observeOn(AndroidSchedulers.mainThread())
	}

	fun postArticle(
		title: String,
		postDate: String,
		content: String,
		category: String,
		images: List<PostArticleImage>,
		sharingServices: List<String>
	): Completable {

		// Text fields go into a map from part name to body. The part names pdate and contents1
		// differ from the parameter names.
		val paramsMap  = mutableMapOf<String, RequestBody>()
		paramsMap["title"] = title.toRequestBody("text/plain".toMediaTypeOrNull())
		paramsMap["pdate"] = postDate.toRequestBody("text/plain".toMediaTypeOrNull())
		paramsMap["contents1"] = content.toRequestBody("text/plain".toMediaTypeOrNull())
		paramsMap["category"] = category.toRequestBody("text/plain".toMediaTypeOrNull())

		// Each image becomes its own images[] part, so an empty list sends no image parts. Each
		// sharing service becomes a separate text body, in list order.
		return SOP.dataSource
			.postArticle(
				images.map { MultipartBody.Part.createFormData(
					"images[]",
					it.file.name,
					it.file.asRequestBody(
						it.contentType.toMediaTypeOrNull() ?: "image/jpeg".toMediaTypeOrNull()
					)
				)},
				sharingServices.map { it.toRequestBody("text/plain".toMediaTypeOrNull() )},
				paramsMap
			).subscribeOn(Schedulers.newThread())
			.observeOn(AndroidSchedulers.mainThread())
	}

	fun postPhotos( tickets: List<String>, comment: String, sharingServices: List<String> ): Completable {
		return SOP.dataSource
			.postPhotos(
				PostPhotos(
					tickets,
					comment,
					sharingServices
				)
			).subscribeOn(Schedulers.newThread())
			.observeOn(AndroidSchedulers.mainThread())
	}
}
