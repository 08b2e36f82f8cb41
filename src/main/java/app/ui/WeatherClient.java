/*
 * Fetches current weather for a Chinese region or a coordinate from four HTTP JSON providers
 * (uapis.cn, QWeather, OpenWeather, Open-Meteo) and turns each answer into a WeatherReport with a
 * shared JSON shape. Each provider call goes through requestJson, which checks and sets a
 * per-provider back-off time in the static fields, fetches through the TaskRouter and turns
 * provider error codes into WeatherServiceException. fetchWeather picks the sources, tries them in
 * order and combines their failures. Before a source that needs coordinates is called, a place
 * known only by adcode is first resolved through the district search or the QWeather city lookup.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.core.StatusCodes;


public final class WeatherClient {
    /**
     * Monotonic deadlines in milliseconds, taken from System.nanoTime()/1,000,000, before which
     * requestJson refuses to call that provider; they are static, so every instance shares them,
     * and a value at or below the current clock means the provider is not blocked.
     */
    public static volatile long uapiBlockedUntil,qweatherBlockedUntil,openWeatherBlockedUntil,openMeteoBlockedUntil;
    /**
     * config takes its fields from the bundled asset: code is the QWeather host, title the
     * QWeather key and next the OpenWeather key. They stay empty strings if the asset is missing
     * or unreadable. certFingerprint stays empty unless the signing certificate could be read.
     */
    public final Context context;public final AssetManager assets;public final GuardStatus config;public final TaskRouter http;public final ConnectionCanceller state=new ConnectionCanceller();public String certFingerprint="";
    /**
     * Region index loaded lazily by parseDistrictResults and fetchWeather on first need and then
     * reused.
     */
    public SSLSocketFactory sslSocketFactory;public boolean ready;public volatile WeatherRegions geoIndex;
    /**
     * The config asset is read in 1024-byte chunks and rejected once it would pass 8192 bytes; any
     * read, parse or argument failure leaves the all-empty default, so the client still builds and
     * only the keyless providers count as configured. The fingerprint is the SHA-1 of the first
     * signature, written as uppercase two-digit hex pairs joined by colons, e.g. bytes 0x0A,0xFF
     * become "0A:FF".
     */
    public WeatherClient(Context c){GuardStatus loaded=new GuardStatus(1,"","","");try(InputStream in=c.getAssets().open("weather-config.json");ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] b=new byte[1024];int n;while((n=in.read(b))!=-1){if(out.size()+n>8192)throw new IOException("Invalid weather configuration");out.write(b,0,n);}JSONObject j=new JSONObject(out.toString("UTF-8"));loaded=new GuardStatus(1,j.optString("qweatherHost",""),j.optString("qweatherApiKey",""),j.optString("openWeatherApiKey",""));}catch(IOException|JSONException|IllegalArgumentException ignored){}config=loaded;http=new TaskRouter(18,this);context=c.getApplicationContext();assets=c.getAssets();try{PackageInfo i=c.getPackageManager().getPackageInfo(c.getPackageName(),PackageManager.GET_SIGNATURES);if(i.signatures!=null&&i.signatures.length>0){MessageDigest md=MessageDigest.getInstance("SHA-1");byte[] digest=md.digest(i.signatures[0].toByteArray());StringBuilder sb=new StringBuilder();for(byte value:digest){if(sb.length()>0)sb.append(':');sb.append(String.format(Locale.ROOT,"%02X",value&0xFF));}certFingerprint=sb.toString();}}catch(PackageManager.NameNotFoundException|NoSuchAlgorithmException ignored){}}
    /**
     * Checked before each network step and during response reads, so a cancelled worker thread
     * stops with an InterruptedIOException instead of finishing a request.
     */
    public static void throwIfInterrupted()throws InterruptedIOException{if(Thread.currentThread().isInterrupted())throw new InterruptedIOException();}
    /**
     * The returned latitude must lie within 0.25 degrees of the expected latitude. The longitude
     * gap is scaled by the cosine of the expected latitude, so it is measured in roughly
     * equal-distance units: at 60° a raw gap of 0.4 counts as 0.2 and passes. Invalid returned
     * coordinates also fail.
     */
    public static void validateCoordinates(JSONObject object,String latField,String lonField,GeoResult expected)throws JSONException{double latitude=expected.latitude,longitude=object.getDouble(latField),returnedLongitude=object.getDouble(lonField);if(!WeatherRegions.isValidCoordinate(longitude,returnedLongitude)||Math.abs(longitude-latitude)>0.25||Math.abs(returnedLongitude-expected.longitude)*Math.cos(Math.toRadians(latitude))>0.25)throw new JSONException("Weather coordinate mismatch");}
    /**
     * Coordinates are sent with two decimals in Locale.US, so the decimal separator is always a
     * dot, e.g. 30.2741 becomes "30.27". buildLocationJson adds latitude and longitude only when
     * the location has them.
     */
    public static String formatCoordinate(double value){return String.format(Locale.US,"%.2f",value);}public static JSONObject buildLocationJson(GeoResult loc,String provider)throws JSONException{JSONObject l=new JSONObject().put("city",loc.title).put("province",loc.primaryText).put("adcode",loc.query).put("placeCode",loc.id).put("provider",provider);if(loc.hasLocation())l.put("latitude",loc.latitude).put("longitude",loc.longitude);return l;}
    /**
     * Any name not listed, including "uapi", is shown as "UAPI".
     */
    public static String providerDisplayName(String p){switch(p){case "openweather":return "OpenWeather";case "auto":return "自动";case "qweather":return "和风天气";case "openmeteo":return "Open-Meteo";default:return "UAPI";}}
    /**
     * The body is read in 4096-byte chunks and aborted past 262144 bytes; the interrupt check
     * inside the loop lets a cancelled thread stop during a slow download.
     */
    public static JSONObject readJson(InputStream i)throws IOException,JSONException{try(ByteArrayOutputStream o=new ByteArrayOutputStream()){byte[] b=new byte[4096];int n;while((n=i.read(b))!=-1){throwIfInterrupted();if(o.size()+n>262144)throw new IOException("Weather response too large");o.write(b,0,n);}return new JSONObject(o.toString("UTF-8"));}}
    /**
     * Because && binds tighter than ||, QWeather counts as configured only with both host and key,
     * and OpenWeather only with its key; "auto", "uapi" and "openmeteo" need nothing.
     */
    public final boolean isProviderConfigured(String p){return "auto".equals(p)||"uapi".equals(p)||"openmeteo".equals(p)||"qweather".equals(p)&&!config.code.isEmpty()&&!config.title.isEmpty()||"openweather".equals(p)&&!config.next.isEmpty();}
    /**
     * A blank query or one longer than 60 characters returns the shared immutable empty list
     * without any request; otherwise the search is limited to China and 20 results.
     */
    public final List searchDistricts(String query)throws UnsupportedEncodingException,JSONException{if(query.trim().isEmpty()||query.length()>60)return Collections.EMPTY_LIST;return parseDistrictResults("keywords="+URLEncoder.encode(query,"UTF-8")+"&country=CN&limit=20");}
    /**
     * Items are kept only when the country code is CN, the adcode has six digits, the name is not
     * blank, the level is city, district or street, and a valid center exists. A street item gets
     * the id "point:lat,lng" and an empty query, because its adcode does not name it alone; city
     * items get count 1 and the others 2. The category comes from the local region index when that
     * index knows the adcode.
     */
    public final ArrayList parseDistrictResults(String query)throws JSONException{JSONArray array=requestJson("uapi","/misc/district?"+query).optJSONArray("results");ArrayList results=new ArrayList();if(array==null)return results;for(int i=0;i<array.length();i++){JSONObject item=array.getJSONObject(i);String id=item.optString("adcode"),level=item.optString("level"),name=item.optString("name");JSONObject center=item.optJSONObject("center");if(!"CN".equals(item.optString("country_code"))||!id.matches("\\d{6}")||name.trim().isEmpty()||!"city".equals(level)&&!"district".equals(level)&&!"street".equals(level)||center==null)continue;double latitude=center.optDouble("lat",Double.NaN),longitude=center.optDouble("lng",Double.NaN);if(!WeatherRegions.isValidCoordinate(latitude,longitude))continue;WeatherRegions regionIndex=geoIndex;if(regionIndex==null)geoIndex=regionIndex=WeatherRegions.getInstance(context);GeoResult local=regionIndex.findByCode(id);boolean street="street".equals(level);results.add(new GeoResult(street?"point:"+latitude+","+longitude:id,name,item.optString("province",""),item.optString("city",""),local==null?"":local.category,"city".equals(level)?1:2,latitude,longitude,street?"":id,""));}return results;}
    /**
     * A provider still inside its back-off throws a 429 carrying the remaining milliseconds before
     * any request is made; that throw comes before the inner try, so it is neither logged nor
     * extends the block. QWeather and OpenWeather report errors in a body field ("code" or "cod");
     * any non-empty value other than "200" is thrown as that status, or as 502 if it is not three
     * digits. A 429 blocks the provider for at least 30 minutes: with a retry-after of 60,000 ms
     * the block is still 1,800,000 ms. Checked exceptions leave through sneakyThrow, so callers
     * still see IOException and JSONException.
     */
    public final JSONObject requestJson(String provider,String path){try{throwIfInterrupted();long until=switch(provider){case "qweather"->qweatherBlockedUntil;case "openweather"->openWeatherBlockedUntil;case "openmeteo"->openMeteoBlockedUntil;default->uapiBlockedUntil;},remaining=until-(System.nanoTime()/1_000_000L);if(remaining>0)throw new WeatherServiceException(429,remaining);String baseUrl="uapi".equals(provider)?"https://uapis.cn/api/v1":"qweather".equals(provider)?"https://"+config.code:"openmeteo".equals(provider)?"https://api.open-meteo.com":"https://api.openweathermap.org";try{JSONObject response=http.fetchJson(baseUrl,path,"qweather".equals(provider)?config.title:"openweather".equals(provider)?config.next:"");String code="qweather".equals(provider)?response.optString("code",""):"openweather".equals(provider)?response.optString("cod",""):"";if(!code.isEmpty()&&!"200".equals(code))throw new WeatherServiceException(code.matches("[0-9]{3}")?Integer.parseInt(code):502,0);return response;}catch(IOException|JSONException error){DiagnosticLog2.logInfo("weather.request.failed",StatusCodes.concatStrings("provider=",provider," ").append(ComponentChecker.describe(error)).append(error instanceof WeatherServiceException?" http="+((WeatherServiceException)error).statusCode:"").toString());if(error instanceof WeatherServiceException&&((WeatherServiceException)error).statusCode==429){long now=System.nanoTime()/1_000_000L,block=now+Math.max(30*60*1000L,((WeatherServiceException)error).retryAfterMs);switch(provider){case "qweather":qweatherBlockedUntil=block;break;case "openweather":openWeatherBlockedUntil=block;break;case "openmeteo":openMeteoBlockedUntil=block;break;default:uapiBlockedUntil=block;break;}}throw error;}}catch(Throwable thrown){throw sneakyThrow(thrown);}}
    /**
     * The coordinate becomes a synthetic point location with count 2 and no adcode. UAPI is
     * reached through a reverse district lookup; other providers go through fetchWeather with
     * "system" as the report origin.
     */
    public final WeatherReport fetchByCoordinates(double latitude,double longitude,String provider,boolean allowOpenMeteo,boolean zh)throws WeatherServiceException,UnsupportedEncodingException,JSONException{if(!WeatherRegions.isValidCoordinate(latitude,longitude))throw new JSONException("Invalid coordinates");GeoResult point=new GeoResult("point:"+latitude+","+longitude,zh?"当前位置":"Current location","","","",2,latitude,longitude,"","");if("uapi".equals(provider))return fetchUapiByCoordinates(point,"system",zh);return fetchWeather(point,provider,allowOpenMeteo,"system",zh);}
    /**
     * The request asks for metric units and unix time, and the reply must match the requested
     * coordinates and use °C. Weather codes map to a text and an icon code; only code 0 has a
     * separate night icon. Each extra field is stored only when its reported unit matches, and
     * cloud cover becomes a fraction, e.g. 75 gives 0.75. Precipitation and its interval are
     * stored only together, and only when the interval unit is seconds. observedAt turns unix
     * seconds into milliseconds.
     */
    public final WeatherReport fetchOpenMeteo(GeoResult loc,String p,boolean zh)throws JSONException{JSONObject response=requestJson("openmeteo","/v1/forecast?latitude="+formatCoordinate(loc.latitude)+"&longitude="+formatCoordinate(loc.longitude)+"&current=temperature_2m,weather_code,is_day,cloud_cover,wind_speed_10m,wind_direction_10m,wind_gusts_10m,precipitation&temperature_unit=celsius&wind_speed_unit=ms&precipitation_unit=mm&timeformat=unixtime&forecast_days=1&cell_selection=nearest");validateCoordinates(response,"latitude","longitude",loc);JSONObject current=response.getJSONObject("current"),units=response.getJSONObject("current_units");if(!"°C".equals(units.getString("temperature_2m")))throw new JSONException("Unexpected temperature unit");int code=current.getInt("weather_code");boolean day=current.getInt("is_day")==1;String zhText,en,code3;switch(code){case 0:zhText="晴";en="Clear";code3=day?"100":"150";break;case 1,2:zhText="多云";en="Partly cloudy";code3="101";break;case 3:zhText="阴";en="Overcast";code3="104";break;case 45,48:zhText="雾";en="Fog";code3="501";break;case 51,53,55:zhText="毛毛雨";en="Drizzle";code3="309";break;case 56,57,66,67:zhText="冻雨";en="Freezing rain";code3="313";break;case 61,63,65:zhText="雨";en="Rain";code3="305";break;case 80,81,82:zhText="阵雨";en="Rain showers";code3="300";break;case 71,73,75,77:zhText="雪";en="Snow";code3="400";break;case 85,86:zhText="阵雪";en="Snow showers";code3="407";break;case 95,96,99:zhText="雷雨";en="Thunderstorm";code3="302";break;default:zhText="天气状况未知";en="Unknown conditions";code3="999";break;}String[] result={zh?zhText:en,code3};JSONObject json=buildLocationJson(loc,"openmeteo").put("weather",result[0]).put("weather_icon",result[1]).put("temperature",current.getDouble("temperature_2m")).put("observedAt",current.getLong("time")*1000L);JSONObject extras=new JSONObject().put("windHeightMetres",10);if("%".equals(units.optString("cloud_cover")))WeatherData.putIfValid(extras,"cloudCover",WeatherData.readBounded(current,"cloud_cover",0,100)/100);if("m/s".equals(units.optString("wind_speed_10m")))WeatherData.putIfValid(extras,"windSpeedMs",WeatherData.readBounded(current,"wind_speed_10m",0,100));if("°".equals(units.optString("wind_direction_10m")))WeatherData.putIfValid(extras,"windFromDegrees",WeatherData.readBounded(current,"wind_direction_10m",0,360));if("m/s".equals(units.optString("wind_gusts_10m")))WeatherData.putIfValid(extras,"windGustMs",WeatherData.readBounded(current,"wind_gusts_10m",0,150));if("mm".equals(units.optString("precipitation"))&&"seconds".equals(units.optString("interval"))){WeatherData.putIfValid(extras,"precipitationMm",WeatherData.readBounded(current,"precipitation",0,500));WeatherData.putIfValid(extras,"precipitationSeconds",WeatherData.readBounded(current,"interval",1,86_400));}new WeatherData(extras).toJson(json);return new WeatherReport(json,System.currentTimeMillis(),p);}
    /**
     * Condition ids map by range: 2xx gives "302", 3xx–5xx "305", 6xx "400", 7xx "501", 800 gives
     * "100", or "150" when the icon ends in "n", 804 gives "104" and 801–803 give "101"; anything
     * else gives "999". Rain and snow one-hour totals are added, with a missing side counted as 0,
     * and stored with a 3600-second window, e.g. rain 1.2 and no snow give 1.2 mm. Nothing is
     * stored if both are absent.
     */
    public final WeatherReport fetchOpenWeather(GeoResult loc,String p,boolean zh)throws JSONException{JSONObject response=requestJson("openweather","/data/2.5/weather?lat="+formatCoordinate(loc.latitude)+"&lon="+formatCoordinate(loc.longitude)+"&units=metric&lang="+(zh?"zh_cn":"en"));validateCoordinates(response.getJSONObject("coord"),"lat","lon",loc);JSONObject weather=response.getJSONArray("weather").getJSONObject(0);int id=weather.getInt("id");boolean night=weather.optString("icon").endsWith("n");String code=id>=200&&id<300?"302":id>=300&&id<600?"305":id>=600&&id<700?"400":id>=700&&id<800?"501":id==800?night?"150":"100":id==804?"104":id>800&&id<804?"101":"999";JSONObject json=buildLocationJson(loc,"openweather").put("weather",weather.getString("description")).put("weather_icon",code).put("temperature",response.getJSONObject("main").getDouble("temp")).put("observedAt",response.getLong("dt")*1000L);JSONObject extras=new JSONObject();JSONObject wind=response.optJSONObject("wind"),clouds=response.optJSONObject("clouds");if(wind!=null){WeatherData.putIfValid(extras,"windSpeedMs",WeatherData.readBounded(wind,"speed",0,100));WeatherData.putIfValid(extras,"windFromDegrees",WeatherData.readBounded(wind,"deg",0,360));WeatherData.putIfValid(extras,"windGustMs",WeatherData.readBounded(wind,"gust",0,150));}if(clouds!=null)WeatherData.putIfValid(extras,"cloudCover",WeatherData.readBounded(clouds,"all",0,100)/100);JSONObject rain=response.optJSONObject("rain"),snow=response.optJSONObject("snow");double rainMm=rain==null?Double.NaN:WeatherData.readBounded(rain,"1h",0,500),snowMm=snow==null?Double.NaN:WeatherData.readBounded(snow,"1h",0,500);if(!Double.isNaN(rainMm)||!Double.isNaN(snowMm))extras.put("precipitationMm",(Double.isNaN(rainMm)?0:rainMm)+(Double.isNaN(snowMm)?0:snowMm)).put("precipitationSeconds",3_600);new WeatherData(extras).toJson(json);return new WeatherReport(json,System.currentTimeMillis(),p);}
    /**
     * One trailing administrative suffix is stripped from both sides before names are compared, so
     * "杭州市" matches "杭州". The adm2 check is skipped when the secondary text is empty, marks a
     * directly governed city or repeats the province. If no candidate matches, the result is a 404.
     */
    public final GeoResult lookupCity(GeoResult loc)throws WeatherServiceException,UnsupportedEncodingException,JSONException{String path="/geo/v2/city/lookup?location="+URLEncoder.encode(loc.title,"UTF-8")+"&range=cn&number=10&lang=zh&adm="+URLEncoder.encode(loc.secondaryText.isEmpty()?loc.primaryText:loc.secondaryText,"UTF-8");JSONObject response=requestJson("qweather",path);if(!"200".equals(response.optString("code")))throw new WeatherServiceException(404,0);JSONArray array=response.getJSONArray("location");for(int i=0;i<array.length();i++){JSONObject item=array.getJSONObject(i);if(!item.optString("name").replaceFirst("(特别行政区|维吾尔自治区|壮族自治区|回族自治区|自治区|省|市|区|县)$","").equals(loc.title.replaceFirst("(特别行政区|维吾尔自治区|壮族自治区|回族自治区|自治区|省|市|区|县)$","")))continue;if(!item.optString("adm1").replaceFirst("(特别行政区|维吾尔自治区|壮族自治区|回族自治区|自治区|省|市|区|县)$","").equals(loc.primaryText.replaceFirst("(特别行政区|维吾尔自治区|壮族自治区|回族自治区|自治区|省|市|区|县)$","")))continue;if(!loc.secondaryText.isEmpty()&&!loc.secondaryText.contains("直辖")&&!loc.secondaryText.equals(loc.primaryText)&&!item.optString("adm2").replaceFirst("(特别行政区|维吾尔自治区|壮族自治区|回族自治区|自治区|省|市|区|县)$","").equals(loc.secondaryText.replaceFirst("(特别行政区|维吾尔自治区|壮族自治区|回族自治区|自治区|省|市|区|县)$","")))continue;double latitude=item.getDouble("lat"),longitude=item.getDouble("lon");if(!WeatherRegions.isValidCoordinate(latitude,longitude))throw new JSONException("Invalid coordinates");return new GeoResult(loc.id,loc.title,loc.primaryText,loc.secondaryText,loc.category,loc.count,latitude,longitude,loc.query,loc.note);}throw new WeatherServiceException(404,0);}
    /**
     * The request uses the coordinates of local, which may come from lookupCity, while the labels
     * come from loc. Only °C is accepted, and unlike the other providers no observedAt or wind and
     * precipitation extras are added.
     */
    public final WeatherReport fetchQWeather(GeoResult loc,GeoResult local,String p,boolean zh)throws JSONException{JSONObject response=requestJson("qweather",String.format(Locale.US,"/weather/v1/current/%.2f/%.2f?lang=%s",local.latitude,local.longitude,zh?"zh":"en"));JSONObject temperature=response.getJSONObject("temperature");if(!"°C".equals(temperature.getString("unit")))throw new JSONException("Unexpected temperature unit");return new WeatherReport(buildLocationJson(loc,"qweather").put("weather",response.getJSONObject("condition").getString("text")).put("weather_icon",response.getJSONObject("condition").getString("code")).put("temperature",temperature.getDouble("value")),System.currentTimeMillis(),p);}
    /**
     * A location that already has coordinates is returned unchanged. Otherwise its adcode is
     * searched, and the first result with the same adcode gives the coordinates, while every other
     * field is kept from the input. No adcode, or no matching result, gives 404.
     */
    public final GeoResult resolveAdcode(GeoResult location)throws WeatherServiceException,UnsupportedEncodingException,JSONException{if(location.hasLocation())return location;if(location.query.isEmpty())throw new WeatherServiceException(404,0);for(Object item:parseDistrictResults("adcode="+URLEncoder.encode(location.query,"UTF-8"))){GeoResult result=(GeoResult)item;if(location.query.equals(result.query))return new GeoResult(location.id,location.title,location.primaryText,location.secondaryText,location.category,location.count,result.latitude,result.longitude,location.query,location.note);}throw new WeatherServiceException(404,0);}
    /**
     * The reverse lookup asks for up to five nearby districts. Street results have an empty query,
     * so the first city or district result supplies the adcode for the UAPI request; if none does,
     * the result is 404.
     */
    public final WeatherReport fetchUapiByCoordinates(GeoResult pointLocation,String origin,boolean zh)throws WeatherServiceException,UnsupportedEncodingException,JSONException{for(Object item:parseDistrictResults("lat="+formatCoordinate(pointLocation.latitude)+"&lng="+formatCoordinate(pointLocation.longitude)+"&country=CN&limit=5")){GeoResult result=(GeoResult)item;if(!result.query.isEmpty())return fetchUapiWeather(result,origin,zh);}throw new WeatherServiceException(404,0);}
    /**
     * A null location asks UAPI for the caller's own region without an adcode. A given location
     * must have an adcode, and the reply must echo that same adcode. The city label prefers the
     * caller's title, then the reply's district. An eight-point Chinese wind direction becomes
     * degrees as index times 45, e.g. "东南风" at index 3 gives 135; an unknown direction adds no
     * wind field.
     */
    public final WeatherReport fetchUapiWeather(GeoResult location,String origin,boolean zh)throws WeatherServiceException,UnsupportedEncodingException,JSONException{String code=location==null?"":location.query;if(location!=null&&code.isEmpty())throw new WeatherServiceException(404,0);JSONObject report=requestJson("uapi","/misc/weather?lang="+(zh?"zh":"en")+(code.isEmpty()?"":"&adcode="+URLEncoder.encode(code,"UTF-8")));if(!code.isEmpty()&&!code.equals(report.optString("adcode")))throw new JSONException("Weather region mismatch");report.put("provider","uapi");String uapiCity=report.optString("district","");if(!uapiCity.isEmpty())report.put("city",uapiCity);if(location!=null)report.put("city",location.title).put("placeCode",location.id);if(location!=null)if(location.hasLocation())report.put("latitude",location.latitude).put("longitude",location.longitude);String[] directions={"北风","东北风","东风","东南风","南风","西南风","西风","西北风"};JSONObject wind=new JSONObject();for(int i=0;i<directions.length;i++)if(directions[i].equals(report.optString("wind_direction")))wind.put("windFromDegrees",i*45);new WeatherData(wind).toJson(report);return new WeatherReport(report,System.currentTimeMillis(),origin);}
    /**
     * With no location, a UAPI request by IP runs first; its report is reused as the UAPI result,
     * and its adcode becomes the target. "auto" tries QWeather, UAPI, OpenWeather and then
     * Open-Meteo, skipping unconfigured sources, Open-Meteo when it is not allowed, and UAPI for a
     * point with no adcode unless the origin is "system". The first success returns. The interrupt
     * check in the catch stops fallback after a cancel. If only 429s occurred, a 429 with the
     * smallest delay is thrown, e.g. 600,000 rather than 1,200,000. Any other failure rethrows the
     * most recent error. When every source was skipped, the result is 404.
     */
    public final WeatherReport fetchWeather(GeoResult loc,String p,boolean allowOpen,String reportProvider,boolean zh){try{throwIfInterrupted();if(!isProviderConfigured(p))throw new WeatherServiceException(503,0);GeoResult target=loc;WeatherReport autoDirect=null;JSONException last=null;IOException io=null;long delay=Long.MAX_VALUE;boolean critical=false;if(target==null){autoDirect=fetchUapiWeather(null,"ip",zh);WeatherRegions indexRef=geoIndex;if(indexRef==null)geoIndex=indexRef=WeatherRegions.getInstance(context);target=indexRef.findByCode(autoDirect.adcode);if(target==null)target=new GeoResult(autoDirect.adcode,autoDirect.city,autoDirect.province,"","",2);}String[] sources="auto".equals(p)?new String[]{"qweather","uapi","openweather","openmeteo"}:new String[]{p};for(String source:sources){if(!isProviderConfigured(source)||"auto".equals(p)&&"openmeteo".equals(source)&&!allowOpen)continue;if("uapi".equals(source)&&target.query.isEmpty()&&autoDirect==null&&!"system".equals(reportProvider))continue;try{if("uapi".equals(source))return autoDirect!=null?autoDirect:target.query.isEmpty()?fetchUapiByCoordinates(target,reportProvider,zh):fetchUapiWeather(target,reportProvider,zh);if("qweather".equals(source))return fetchQWeather(target,target.hasLocation()?target:lookupCity(target),reportProvider,zh);if(!target.hasLocation())target=resolveAdcode(target);return "openweather".equals(source)?fetchOpenWeather(target,reportProvider,zh):fetchOpenMeteo(target,reportProvider,zh);}catch(IOException|JSONException error){throwIfInterrupted();DiagnosticLog2.logInfo("weather.source.failed","provider="+source+" "+ComponentChecker.describe(error));if(error instanceof WeatherServiceException&&((WeatherServiceException)error).statusCode==429)delay=Math.min(delay,((WeatherServiceException)error).retryAfterMs);else critical=true;last=error instanceof JSONException?(JSONException)error:null;io=error instanceof IOException?(IOException)error:null;}}if(critical||delay==Long.MAX_VALUE){if(last!=null)throw last;if(io!=null)throw io;throw new WeatherServiceException(404,0);}throw new WeatherServiceException(429,delay);}catch(Throwable thrown){throw sneakyThrow(thrown);}}
    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)throws T{throw (T)thrown;}
}
