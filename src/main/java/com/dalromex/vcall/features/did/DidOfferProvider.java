/*
 * Talks to the DID web service to list the user's numbers, list country offers and their areas,
 * buy a number and cancel one. Each public operation starts its own thread and calls
 * onRequestStart. It then posts form pairs through request, with the operation name under "dm"
 * and, when needed, a JSON argument under "pm", parses the reply and hands the result to the
 * IDidOfferProvider. All callbacks run on that worker thread. Nothing serializes the threads, so
 * several operations can be in flight at once.
 */
package com.dalromex.vcall.features.did;

import android.content.Context;

import com.dalromex.vcall.http.FastPostHttpUserAuth;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DidOfferProvider
{

	private static final String BUY_DID = "buyDid";
	private static final String REMOVE_DID = "cancelDid";
	private static final String GET_AREAS = "getAreas";
	private static final String GET_COUNTRIES = "getCountries";
	private static final String GET_DIDS = "getDids";
	private static final String REQUEST_METHOD = "dm";
	private static final String REQUEST_PARAMETER = "pm";

	private static final int RESPONSE_UNKNOWN_ERROR = 500;
	private static final int BUY_RESPONSE_NO_FOUNDS = 442;

	private static final String DID_WA_LINK = "https://did.service.example/did.ashx";

	private IDidOfferProvider provider;
	private Context mContext;

	public DidOfferProvider(Context context, IDidOfferProvider provider)
	{
		mContext = context;
		this.provider = provider;
	}

	/**
	 * A blocking POST to the service URL; within this class it is called only from the worker
	 * threads below.
	 */
	public String request(ArrayList<NameValuePair> values)
	{
		return new FastPostHttpUserAuth().request(values, DID_WA_LINK);
	}

	public void getNumbers()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				provider.onRequestStart();

				ArrayList<NameValuePair> values = new ArrayList<NameValuePair>(1);
				try
				{
					values.add(new BasicNameValuePair(REQUEST_METHOD, GET_DIDS));
					String response = request(values);
					ArrayList<DidNumber> list = parseNumbersResponse(response);
					provider.onNumbersList(list);
				}
				catch (Exception e)
				{
					Log.e("DidOfferProvider: error getting numbers array ", e);
					provider.onCommunicationError();
				}

				provider.onRequestEnd();
			}
		}.start();
	}

	/**
	 * Expects a JSON array of objects, each turned into a DidNumber in array order; an empty array
	 * gives an empty list, and text that is not an array throws JSONException.
	 */
	protected ArrayList<DidNumber> parseNumbersResponse(String response) throws JSONException
	{
		Log.d("Dids reposne: " + response);
		ArrayList<DidNumber> list = new ArrayList<DidNumber>();
		JSONArray numbers = new JSONArray(response);
		for (int i = 0; i < numbers.length(); i++)
		{
			list.add(new DidNumber(numbers.getJSONObject(i)));
		}
		return list;
	}

	public void getOffers()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				provider.onRequestStart();

				ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
				values.add(new BasicNameValuePair(REQUEST_METHOD, GET_COUNTRIES));
				String response = request(values);
				try
				{
					TreeMap<String, CountryOffer[]> countryList = parseCountriesResponse(response);
					provider.onCountryList(countryList);
				}
				catch (Exception e)
				{
					Log.e("DidOfferProvider: error getting offers ", e);
				}

				provider.onRequestEnd();
			}
		}.start();
	}

	/**
	 * Groups offers by country ISO code; the TreeMap keeps the codes sorted, and each code's array
	 * keeps its offers in response order.
	 */
	protected TreeMap<String, CountryOffer[]> parseCountriesResponse(String response) throws JSONException
	{
		TreeMap<String, CountryOffer[]> offersList = new TreeMap<String, CountryOffer[]>();
		JSONArray countriesArray = new JSONArray(response);
		for (int i = 0; i < countriesArray.length(); i++)
		{
			JSONObject country = countriesArray.getJSONObject(i);
			CountryOffer countryOffer = new CountryOffer(country);
			addToMap(countryOffer, offersList);
		}

		return offersList;
	}

	/**
	 * Grows the array by one for each offer. For example, when two offers share an ISO code, the
	 * first stores [o1], and the second is copied with it into a new array of length two, [o1,
	 * o2], which replaces the entry.
	 */
	private void addToMap(CountryOffer offer, TreeMap<String, CountryOffer[]> offersList)
	{
		CountryOffer[] offers = offersList.get(offer.countryIso);
		if (offers != null)
		{
			CountryOffer[] offersNew = new CountryOffer[offers.length + 1];
			System.arraycopy(offers, 0, offersNew, 0, offers.length);
			offersNew[offers.length] = offer;
			offersList.put(offer.countryIso, offersNew);
		}
		else
		{
			offersList.put(offer.countryIso, new CountryOffer[] { offer });
		}

	}

	public void getAreas(final CountryOffer offer)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				provider.onRequestStart();

				ArrayList<NameValuePair> values = new ArrayList<NameValuePair>(1);
				try
				{
					// The areas request sends only the chosen offer's id, as JSON under "pm".
					JSONObject json = new JSONObject().put(CountryOffer.JSON_ID, offer.id);
					values.add(new BasicNameValuePair(REQUEST_METHOD, GET_AREAS));
					values.add(new BasicNameValuePair(REQUEST_PARAMETER, json.toString()));
					String response = request(values);
					ArrayList<AreaOffer> areaList = parseAreaResponse(response);
					provider.onAreaList(areaList);
				}
				catch (Exception e)
				{
					Log.e("DidOfferProvider: error getting areas ", e);
				}

				provider.onRequestEnd();
			}
		}.start();
	}

	public void buyNumber(final CountryOffer country, final AreaOffer area)
	{

		new Thread()
		{
			@Override
			public void run()
			{
				provider.onRequestStart();

				ArrayList<NameValuePair> values = new ArrayList<NameValuePair>(1);
				try
				{
					JSONObject json = buildBuyJson(country, area);
					values.add(new BasicNameValuePair(REQUEST_METHOD, BUY_DID));
					values.add(new BasicNameValuePair(REQUEST_PARAMETER, json.toString()));
					String response = request(values);
					handleBuyResponse(response);
				}
				catch (Exception e)
				{
					Log.e("DidOfferProvider: error buying number ", e);
				}

				provider.onRequestEnd();
			}


			// Builds the buy argument from the country offer's id, country code and ISO plus the
			// area's name, local area and group fields.
			private JSONObject buildBuyJson(CountryOffer country, AreaOffer area) throws JSONException
			{
				JSONObject json = new JSONObject();
				json.put(CountryOffer.JSON_ID, country.id);
				json.put(CountryOffer.JSON_CC, country.countryCode);
				json.put(CountryOffer.JSON_CO, country.countryIso);
				json.put(AreaOffer.JSON_AREA_NAME, area.areaName);
				json.put(AreaOffer.JSON_LOCAL_AREA, area.localArea);
				json.put(AreaOffer.JSON_VOXBONE_GROUP, area.voxboneGroup);
				return json;
			}
		}.start();
	}

	/**
	 * Routes the raw buy reply; any length other than three is parsed as the bought number's JSON
	 * and passed to onBuyResponse.
	 */
	private void handleBuyResponse(String response)
	{
		// a three character response is a numeric error code
		if (response.length() == 3)
		{
			parseBuyErrorCode(response);
		}
		else
		{
			parseBuyResponseJson(response);
		}
	}

	/**
	 * Malformed JSON is only logged, so no result callback fires.
	 */
	private void parseBuyResponseJson(String responseJson)
	{
		try
		{
			JSONObject numberJson = new JSONObject(responseJson);
			DidNumber number = new DidNumber(numberJson);
			provider.onBuyResponse(number);
		}
		catch (JSONException e)
		{
			Log.e("Error parsing buy response json ", e);
		}
	}

	/**
	 * For example, "442" parses to 442 and calls onBuyErrorNoFounds, and "500" calls
	 * onBuyErrorUnknown; any other three-character reply, numeric or not, ends with no callback.
	 */
	private void parseBuyErrorCode(String codeString)
	{
		try
		{
			int code = Integer.parseInt(codeString);

			switch (code)
			{
				case BUY_RESPONSE_NO_FOUNDS:
					provider.onBuyErrorNoFounds();
					break;
				case RESPONSE_UNKNOWN_ERROR:
					provider.onBuyErrorUnknown();
					break;

			default:
				break;
			}
		}
		catch (Exception e)
		{
			Log.e("Error parsing buy response code ", e);
		}
	}

	/**
	 * Sends the number as "pn" and the cancelNow flag as "cn"; the reply goes unparsed to
	 * onRemoveResponse.
	 */
	public void removeNumber(final String number, final boolean cancelNow)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				provider.onRequestStart();
				ArrayList<NameValuePair> values = new ArrayList<NameValuePair>(1);
				try
				{
					JSONObject json = new JSONObject();
					json.put("pn", number);
					json.put("cn", cancelNow);
					values.add(new BasicNameValuePair(REQUEST_METHOD, REMOVE_DID));
					values.add(new BasicNameValuePair(REQUEST_PARAMETER, json.toString()));
					String response = request(values);
					handleRemoveResponse(response);
				}
				catch (Exception e)
				{
					Log.e("Error during number remove ", e);
				}
				provider.onRequestEnd();
			}
		}.start();
	}

	protected void handleRemoveResponse(String response)
	{
		provider.onRemoveResponse(response);
	}

	/**
	 * Same shape as the numbers reply: a JSON array whose objects each become an AreaOffer, in
	 * order.
	 */
	protected ArrayList<AreaOffer> parseAreaResponse(String response) throws JSONException
	{
		ArrayList<AreaOffer> list = new ArrayList<AreaOffer>();
		JSONArray areasArray = new JSONArray(response);
		for (int i = 0; i < areasArray.length(); i++)
		{
			JSONObject country = areasArray.getJSONObject(i);
			AreaOffer countryOffer = new AreaOffer(country);
			list.add(countryOffer);
		}

		return list;
	}
}
