package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/**
 * Keeps each root account's family profiles as one JSON document in a private preferences file
 * whose name is built from CatalogCache.hash of that account.
 */
object FamilyStore {
    const val MAIN="00000000000000000000000000000000"
    /**
     * scope sets root, and data, save, active and label use it by default, so those calls act on
     * the account last passed to scope.
     */
    @Volatile var root=""
    /**
     * The failed-PIN count and the lockout deadline are plain fields shared by every profile and
     * kept only in memory, so a process restart clears them.
     */
    private var failures=0;private var blockedUntil=0L
    private fun prefs(c:Context,a:String):SharedPreferences=c.getSharedPreferences("family_${CatalogCache.hash(a)}",Context.MODE_PRIVATE)
    /**
     * Missing or unparsable data becomes an empty object, and the result always gets an "active"
     * key and a "members" map holding MAIN named "Principal", so callers can read "members"
     * without checking for it.
     */
    @Synchronized fun data(c:Context,a:String=root)=runCatching{JSONObject(prefs(c,a).getString("data","{}")!!)}.getOrElse{JSONObject()}.apply{
        if(!has("active"))put("active",MAIN)
        if(!has("members"))put("members",JSONObject().put(MAIN,JSONObject().put("id",MAIN).put("name","Principal")))}
    /**
     * commit writes synchronously and returns false when the write fails; error then throws
     * IllegalStateException with the message shown to the user.
     */
    @Synchronized fun save(c:Context,d:JSONObject,a:String=root){if(!prefs(c,a).edit().putString("data",d.toString()).commit())error("Sauvegarde des profils impossible.")}
    // Secondary profiles get their own account key derived from the root account.
    fun account(a:String,id:String)=if(id==MAIN)a else CatalogCache.hash("$a\u0000family:$id")
    /**
     * A blank account is returned as is and root stays unchanged; otherwise the active profile's
     * key is returned, which is the root account itself for MAIN and the derived hash for any
     * other profile.
     */
    fun scope(c:Context,a:String):String{if(a.isBlank())return a;root=a;return account(a,data(c,a).optString("active",MAIN))}
    fun active(c:Context)=data(c).optString("active",MAIN)
    /**
     * Falls back to "Principal" when the active id has no member entry.
     */
    fun label(c:Context)=data(c).getJSONObject("members").optJSONObject(active(c))?.optString("name","Principal")?:"Principal"
    /**
     * The name is checked before trimming, and creating a ninth profile is refused. A PIN must be
     * 4 to 8 digits and is stored only as the hash of a fresh salt, a NUL separator and the PIN;
     * require failures throw IllegalArgumentException.
     */
    @Throws(JSONException::class)
    fun create(c:Context,name:String,pin:String="") {val d=data(c);val m=d.getJSONObject("members");require(name.isNotBlank()&&name.length<=40&&m.length()<8){"Nom invalide ou limite de 8 profils atteinte."};val id=UUID.randomUUID().toString().replace("-","");val p=JSONObject().put("id",id).put("name",name.trim());if(pin.isNotBlank()){require(pin.matches(Regex("[0-9]{4,8}"))){"Code PIN : 4 à 8 chiffres."};val s=UUID.randomUUID().toString().replace("-","");p.put("pin_salt",s).put("pin_hash",CatalogCache.hash("$s\u0000$pin"))};m.put(id,p);save(c,d)}
    /**
     * Profiles keep the members' key order, and the labels share their indexes, marking the active
     * profile and any profile that has a PIN.
     */
    fun choose(a:Activity, changed:()->Unit) {val d=data(a);val m=d.getJSONObject("members");val profiles=m.keys().asSequence().mapNotNull{m.optJSONObject(it)}.toList();val labels=profiles.map{it.optString("name")+(if(it.optString("id")==d.optString("active")) " · Actuel" else "")+(if(it.optString("pin_hash").isNotEmpty()) " · PIN" else "")};val choices=labels.toTypedArray()+"+ Créer un profil"
        // The extra last item, at index profiles.size, opens profile creation.
        AlertDialog.Builder(a).setTitle("Profils familiaux").setItems(choices){_,i->if(i==profiles.size){val box=LinearLayout(a).apply{orientation=LinearLayout.VERTICAL;setPadding(24,16,24,16)}
            val name:EditText=GoldUi.field(a,"Prénom ou nom du profil");val pin:EditText=GoldUi.field(a,"PIN facultatif (4 à 8 chiffres)",true);box.addView(name);box.addView(pin)
            // After a successful creation the chooser reopens so the new profile is listed; on any
            // failure the exception message appears in a toast instead.
            AlertDialog.Builder(a).setTitle("Nouveau profil").setView(box).setPositiveButton("Créer"){_,_->runCatching{create(a,name.text.toString(),pin.text.toString())}.onSuccess{choose(a,changed)}.onFailure{e->Toast.makeText(a,e.message,Toast.LENGTH_LONG).show()}}.setNegativeButton("Annuler",null).show()} else {
            // After 5 wrong PINs, unlocking is blocked for one minute.
            val p=profiles[i];fun unlock(value:String){try{if(System.currentTimeMillis()<blockedUntil)throw IllegalArgumentException("Patientez une minute avant de réessayer.");val actual=p.optString("pin_hash");if(actual.isNotEmpty()&&CatalogCache.hash(p.optString("pin_salt")+"\u0000"+value)!=actual){failures++;if(failures>=5)blockedUntil=System.currentTimeMillis()+60_000;throw IllegalArgumentException("Code PIN incorrect.")};if(actual.isNotEmpty())failures=0;val current=data(a);current.put("active",p.getString("id"));save(a,current);ParentalSession.clear();changed()}catch(e:Throwable){Toast.makeText(a,e.message,Toast.LENGTH_LONG).show()}}
            // A profile without a PIN opens through unlock(""), which skips the hash check and
            // leaves the failure count, but still honours the lockout.
            if(p.optString("pin_hash").isEmpty()){unlock("")}else{val pin=GoldUi.field(a,"Code PIN du profil",true);AlertDialog.Builder(a).setTitle(p.optString("name")).setView(pin).setPositiveButton("Ouvrir"){_,_->unlock(pin.text.toString())}.setNegativeButton("Annuler",null).show()}}}
            .setNegativeButton("Fermer",null).show()}
}
