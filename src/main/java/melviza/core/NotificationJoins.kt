// Joins the names the notifications code uses to the libraries they stand for (Gson, Retrofit,
// android.app.AlertDialog, androidx ComponentActivity).
package melviza.core

typealias JsonName = com.google.gson.annotations.SerializedName
typealias Get = retrofit2.http.GET
typealias Post = retrofit2.http.POST
typealias Put = retrofit2.http.PUT
typealias Delete = retrofit2.http.DELETE
typealias Body = retrofit2.http.Body
typealias Path = retrofit2.http.Path
typealias Query = retrofit2.http.Query
typealias RetrofitBuilder = retrofit2.Retrofit.Builder
typealias JsonMapper = com.google.gson.Gson
typealias JsonCodec = com.google.gson.Gson
typealias AlertDialogBuilder = android.app.AlertDialog.Builder
typealias BaseActivity = androidx.activity.ComponentActivity

fun JsonConverterFactory(gson: JsonMapper): retrofit2.converter.gson.GsonConverterFactory =
    retrofit2.converter.gson.GsonConverterFactory.create(gson)
