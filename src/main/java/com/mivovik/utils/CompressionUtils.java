/*
 * Packs radar alert attributes and alert-point coordinates into short Base64 strings, and unpacks
 * them again. An alert becomes one character for its type and one for its speed limit, taken from
 * the paired lookup tables lower down, followed by the shape, the unit and the next distance after
 * a '|'. A point is split into a coarse part, in hundredths of a degree, returned beside the data,
 * and a hex remainder, in hundred-thousandths, carried inside the data with the type, sequence and
 * width. Decoding a point needs those coarse parts passed back in as numbers, so the map entries
 * must travel together. Parsing failures inside the decoders are logged, and the returned map then
 * holds only the entries set so far.
 */
package com.mivovik.utils;

import com.mivovik.crypto.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 *
 * Cette classe utilitaire permet de compresser des informations relatives aux points
 * radars et points d'alertes et retourne un string encode en base 64 contenant
 * les informations principales, ainsi que de decompresser ces donnees.
 *
 */

public class CompressionUtils
{
	/**
	 * Tag passed with every DebugUtils.log call in this class.
	 */
	private static final String LOG_NAME = "CompressionUtils.";
	
	/* **************************************************************************
	 * 
	 * 	Fonction de compression des alertes : Type, SpeedLimit, Shape, Unit, NextDistance
	 */
	public static String compressAlertWithType(int _type, double _speedLimit, int _unit, char _shape, int _nextDistance)
	{
		// 		On transforme les parametres d'un type non String en type String afin de pouvoir les mettre dans le tableau de bytes
		String type = convertRadarTypeToStringWithType(_type);
		// The cast truncates, so 49.9 becomes 49. That value has no table entry, so it is encoded
		// as "A" and decodes back to 0.
		String speedlimit = convertRadarSpeedLimitToStringWithSpeedLimit((int)_speedLimit);
		
		// The left operand is already a String, so the char shape and the int unit are appended as
		// text, not added numerically. The order must match the fixed positions read in
		// uncompressAlertWithData.
		String compressedData = type+speedlimit+_shape+_unit+"|"+_nextDistance;

		String s;
		try
		{
			// getBytes uses the platform default charset. On failure the method logs and returns
			// null instead of a string.
			s = Base64.base64Encode(compressedData.getBytes());
		}
		catch (Exception e)
		{
			DebugUtils.log(LOG_NAME, "Exception on ALERT COMPRESSION AESCrypto :["+e.getMessage()+"]");
			s=null;
		}
		
		return s;		
	}

	/* **************************************************************************
	*
	*  Fonction de compression des points d'alertes: Type, Seq, Lat, Lng, Width
	* 
	* 	En entree nous avons : 		- Type du point
	* 							- Sequence du point
	* 							- Latitude du point en String
	* 							- Longitude du point en String
	* 							- Largeur du point
	* 
	* 	En sortie nous avons : 		- Partie grossiere de la latitude en String
	* 							- Partie grossiere de la longitude en String
	* 							- Data compressee
	*/

	public static Map<String, String> compressAlertPointWithType(int _type, int _seq, String _lat, String _lng, int _width)
	{
		// The map stays empty if encoding fails.
		Map<String, String> dict = new HashMap<String, String>();
		
		// 		Determine la partie grossiere (light) de la latitude et de la longitude,
		// le reste est encode en hexadecimal dans la data
		String latitudeLight = generateLightWithValue(_lat);
		String longitudeLight = generateLightWithValue(_lng);

		// The value minus its coarse part is written with five decimals and stripped of its
		// separator, giving an integer in hundred-thousandths: 48.85661 - 48.85 gives "0.00661",
		// then 661, then hex "295". A negative remainder such as -222 becomes the eight-digit
		// two's-complement text "ffffff22". Commas are removed as well, so locales with a decimal
		// comma yield the same digits.
		String tempLat = Integer.toHexString(Integer.parseInt(String.format("%.5f", Double.parseDouble(_lat.replace(",", ".")) - (Integer.parseInt(latitudeLight)/100.0)).replace(",", "").replace(".", "")));
		String tempLng = Integer.toHexString(Integer.parseInt(String.format("%.5f", Double.parseDouble(_lng.replace(",", ".")) - (Integer.parseInt(longitudeLight)/100.0)).replace(",", "").replace(".", "")));

		// Five fields separated by semicolons. The decoder reads them by position: type, sequence,
		// latitude hex, longitude hex, width.
		String compressedData = _type+";"+_seq+";"+tempLat+";"+tempLng+";"+_width;

		try
		{
			String compressedDataB64 = Base64.base64Encode(compressedData.getBytes());

			// latLight and lngLight must be handed back, parsed as numbers, to
			// uncompressAlertPointWithLat together with data.
			dict.put("latLight", latitudeLight);
			dict.put("lngLight", longitudeLight);
			dict.put("data", compressedDataB64);
		}
		catch (Exception e)
		{
			DebugUtils.log(LOG_NAME, "Exception on POINT COMPRESSION AESCrypto :["+e.getMessage()+"]");
		}
				
		return dict;
	}
	
	/**
	 * Formats the absolute value with five decimals, drops the separator and the last three
	 * digits, then restores the sign from the text. This truncates toward zero in hundredths of a
	 * degree, so "0.5" gives "050", which later parses as 50. Rounding to five decimals happens
	 * before the cut, so 48.849996 gives 4885, and the remainder computed by the caller is then
	 * slightly negative.
	 */
	private static String generateLightWithValue(String realValue)
	{
		String value = realValue.replace(",", ".");
		String sign = (value.startsWith("-"))?"-":"";
		String light = String.format("%.05f", Math.abs(Float.parseFloat(value))).replace(",", "").replace(".", "");
		return sign+light.substring(0, light.length()-3);
	}	
	
	
	/* **************************************************************************
	 * 
	 * 	Fonction de decompression des alertes
	 * 				En entree nous avons la data encode
	 * 				En sortie : Type, SpeedLimit, Shape, Unit, NextDistance
	 */
	public static Map<String, Object> uncompressAlertWithData(String data)
	{
		Map<String, Object> dict = new HashMap<String, Object>();		
		
		byte[] decodedBytes = Base64.base64Decode(data);
		
		try
		{
			// Surrounding whitespace is trimmed before fields are read by position.
			String decodedData = new String(decodedBytes, "UTF8").trim();

			dict.put("type", convertRadarTypeToIntWithChar(decodedData.charAt(0)));
			// Stored as a Double, because the converter returns double.
			dict.put("speedLimit", convertRadarSpeedLimitToIntWithChar(decodedData.charAt(1)));
			dict.put("shape", decodedData.charAt(2));
			// Only the character at index 3 is read, so a unit of 12 would come back as 1.
			dict.put("unit", Integer.parseInt(decodedData.substring(3, 4)));
			
			
			
			// Everything after the first '|' is the distance, and an empty distance becomes 0.
			// Without a '|', indexOf gives -1, the whole string is parsed and fails, and
			// nextDistance is left out of the map.
			String distanceText = decodedData.substring(decodedData.indexOf("|")+1);
			dict.put("nextDistance", ((distanceText != null) && (!distanceText.equalsIgnoreCase("")) ? Integer.parseInt(distanceText) : 0));
		}
		catch(Exception e)
		{
			DebugUtils.log(LOG_NAME, "Exception uncompress Alert with e: "+e.getMessage());
		}

		
		return dict;
	}
	
	
	/* **************************************************************************
	 *
	 * Fonction de decompression des points d'alertes: Type, Seq, Lat, Lng, Width
	 * 			En entree nous avons la data encode
	 * 			En sortie : Type, Seq, Lat, Lng, Width
	 */
	public static Map<String, Object> uncompressAlertPointWithLat(double _lat, double _lng, String data)
	{
		Map<String, Object> dict = new HashMap<String, Object>();
			
		byte[] decodedBytes = Base64.base64Decode(data);
		
		try
		{
			String decodedData = new String(decodedBytes, "UTF8").trim();

			// StringTokenizer skips empty fields, which shifts later fields down. With fewer than
			// five tokens, the index error is caught and logged, and only the entries already put
			// remain in the map.
			StringTokenizer dataTokenized = new StringTokenizer(decodedData, ";");
			int count = dataTokenized.countTokens();
			
			String fields[] = new String[count];
			int cnt = 0;
			while(dataTokenized.hasMoreTokens())
			{
    			fields[cnt++] = dataTokenized.nextToken();
			}
			
			// _lat and _lng are the coarse parts in hundredths of a degree. Dividing the remainder
			// by 1000 turns it into those units before the sum is scaled to degrees. With 4885 and
			// "295": 661/1000 = 0.661, and (4885 + 0.661)/100 = 48.85661. With -235 and "ffffff22"
			// (-222), the result is -2.35222.
			double startLat = convertFromHexToInt(fields[2])/1000.0;
			startLat = (_lat+startLat)/100.0;
			
			double startLng = convertFromHexToInt(fields[3])/1000.0;
			startLng = (_lng+startLng)/100.0;
			
			dict.put("pointType", Integer.parseInt(fields[0]));
			dict.put("pointSeq", Integer.parseInt(fields[1]));
			dict.put("pointLat", startLat);
			dict.put("pointLng", startLng);
			dict.put("pointWidth", Integer.parseInt(fields[4]));
		}
		catch(Exception e)
		{
			DebugUtils.log(LOG_NAME, "Exception uncompress Alert Point with e: "+e.getMessage());
		}
			
		return dict;

		
	}

	
	
	
	/* **************************************************************************
	 * 
	 * 	Fonction de conversion des type en caractere simple
	 */	
	private static String convertRadarTypeToStringWithType(int _type)
	{
		// Must stay the exact inverse of convertRadarTypeToIntWithChar, because only the character
		// travels. Any unlisted type falls back to "2", the code for 112, so it decodes as 112.
		String val;
	
		switch(_type)
		{
		case 100: val = "A";	break;
		case 101: val = "B";	break;
		case 102: val = "C";	break;
		case 103: val = "D";	break;
		case 104: val = "E";	break;
		case 105: val = "F";	break;
		case 106: val = "G";	break;
		case 107: val = "H";	break;
		case 108: val = "I";	break;
		case 109: val = "J";	break;
		case 110: val = "K";	break;
		case 111: val = "1";	break;
		case 112: val = "2";	break;		
		case 200: val = "L";	break;
		case 201: val = "M";	break;
		case 300: val = "N";	break;
		case 301: val = "O";	break;
		case 302: val = "P";	break;
		case 303: val = "Q";	break;
		case 304: val = "R";	break;
		case 305: val = "S";	break;
		case 306: val = "T";	break;
		case 307: val = "U";	break;
		case 308: val = "V";	break;
		case 309: val = "W";	break;
		case 310: val = "X";	break;
		case 311: val = "Y";	break;
		case 312: val = "Z";	break;
		case 313: val = "a";	break;
		case 314: val = "b";	break;
		case 315: val = "c";	break;
		case 316: val = "d";	break;
		case 317: val = "e";	break;
		case 320: val = "3";	break;
		case 321: val = "4";	break;
		case 322: val = "5";	break;	
		case 323: val = "6";	break;	
		case 400: val = "l";	break;
		case 401: val = "m";	break;		
		case 402: val = "n";	break;
		case 403: val = "o";	break;
		case 404: val = "p";	break;
		case 405: val = "q";	break;
		case 406: val = "r";	break;
		case 407: val = "s";	break;
		case 408: val = "t";	break;
		case 409: val = "u";	break;
		case 410: val = "v";	break;
		case 411: val = "w";	break;
		case 412: val = "7";	break;
		case 413: val = "8";	break;
		case 414: val = "9";	break;
		case 415: val = "&";	break;
		case 416: val = "(";	break;
		case 417: val = "-";	break;
		case 418: val = "_";	break;
		case 419: val = ")";	break;
		case 420: val = "=";	break;
		case 421: val = "#";	break;
		case 422: val = "{";	break;
		case 500: val = "f";	break;
		case 501: val = "g";	break;
		case 502: val = "h";	break;
		case 503: val = "i";	break;
		case 504: val = "j";	break;		
		case 505: val = "k";	break;		
		case 801: val = "x";	break;
		case 802: val = "y";	break;
		case 803: val = "z";	break;
		case 804: val = "0";	break;		
		// Autres types
		default: val = "2";
		}
	
		return val;
	}

	
	/* **************************************************************************
	 * 
	 * 	Fonction de conversion des limites de vitesse en caractere simple
	 */	
	private static String convertRadarSpeedLimitToStringWithSpeedLimit(int _speedLimit)
	{
		// Covers 0 and every multiple of 5 from 10 to 150 with consecutive letters. Any other
		// value, including speeds above 150, encodes as "A", the code for 0.
		String val;
	    
		switch(_speedLimit)
		{
		case 0: val = "A";		break;
		case 10:    val = "B";		break;
		case 15:    val = "C";		break;
		case 20:    val = "D";		break;
		case 25:    val = "E";		break;
		case 30:    val = "F";		break;
		case 35:    val = "G";		break;
		case 40:    val = "H";		break;
		case 45:    val = "I";		break;
		case 50:    val = "J";		break;
		case 55:    val = "K";		break;
		case 60:    val = "L";		break;
		case 65:    val = "M";		break;
		case 70:    val = "N";		break;
		case 75:    val = "O";		break;
		case 80:    val = "P";		break;
		case 85:    val = "Q";		break;
		case 90:    val = "R";		break;
		case 95:    val = "S";		break;
		case 100:   val = "T";		break;
		case 105:   val = "U";		break;
		case 110:   val = "V";		break;
		case 115:   val = "W";		break;
		case 120:   val = "X";		break;
		case 125:   val = "Y";		break;
		case 130:   val = "Z";		break;
		case 135:   val = "a";		break;
		case 140:   val = "b";		break;
		case 145:   val = "c";		break;
		case 150:   val = "d";		break;
		default:    val = "A";
		}
		
		return val;
	}	

	
	/* ***************************************************************************
	 * 
	 * 	Fonction de conversion des caracteres simples en type
	 */
	
	private static int convertRadarTypeToIntWithChar(char code)
	{	
		// Unknown characters map to 112, matching the encoder's fallback character "2".
		int val;
		
		switch(code)
		{
		case 'A': val = 100;	break;
		case 'B': val = 101;	break;
		case 'C': val = 102;	break;
		case 'D': val = 103;	break;
		case 'E': val = 104;	break;
		case 'F': val = 105;	break;
		case 'G': val = 106;	break;
		case 'H': val = 107;	break;
		case 'I': val = 108;	break;
		case 'J': val = 109;	break;
		case 'K': val = 110;	break;
		case '1': val = 111;	break;
		case '2': val = 112;	break;
		case 'L': val = 200;	break;
		case 'M': val = 201;	break;
		case 'N': val = 300;	break;
		case 'O': val = 301;	break;
		case 'P': val = 302;	break;
		case 'Q': val = 303;	break;
		case 'R': val = 304;	break;
		case 'S': val = 305;	break;
		case 'T': val = 306;	break;
		case 'U': val = 307;	break;
		case 'V': val = 308;	break;
		case 'W': val = 309;	break;
		case 'X': val = 310;	break;
		case 'Y': val = 311;	break;
		case 'Z': val = 312;	break;
		case 'a': val = 313;	break;
		case 'b': val = 314;	break;
		case 'c': val = 315;	break;
		case 'd': val = 316;	break;
		case 'e': val = 317;	break;
		case '3': val = 320;	break;
		case '4': val = 321;	break;
		case '5': val = 322;	break;
		case '6': val = 323;	break;
		case 'l': val = 400;	break;
		case 'm': val = 401;	break;
		case 'n': val = 402;	break;
		case 'o': val = 403;	break;
		case 'p': val = 404;	break;
		case 'q': val = 405;	break;
		case 'r': val = 406;	break;
		case 's': val = 407;	break;
		case 't': val = 408;	break;
		case 'u': val = 409;	break;
		case 'v': val = 410;	break;
		case 'w': val = 411;	break;
		case '7': val = 412;	break;
		case '8': val = 413;	break;
		case '9': val = 414;	break;
		case '&': val = 415;	break;
		case '(': val = 416;	break;
		case '-': val = 417;	break;
		case '_': val = 418;	break;
		case ')': val = 419;	break;
		case '=': val = 420;	break;
		case '#': val = 421;	break;
		case '{': val = 422;	break;
		case 'f': val = 500;	break;
		case 'g': val = 501;	break;
		case 'h': val = 502;	break;
		case 'i': val = 503;	break;
		case 'j': val = 504;	break;
		case 'k': val = 505;	break;
		case 'x': val = 801;	break;
		case 'y': val = 802;	break;
		case 'z': val = 803;	break;
		case '0': val = 804;	break;
		// Autres caracteres
		default: val = 112;
		}
		
		return val;
	}
	
	
	/* **************************************************************************
	 * 
	 * 	Fonction de conversion des limites de vitesse en caractere simple sous int
	 */	
	private static double convertRadarSpeedLimitToIntWithChar(char code)
	{
		// Every value is whole even though the return type is double. Unknown characters give 0.
		double val;
		switch(code)
		{
		case 'A': val = 0;    		break;
		case 'B': val = 10;    		break;
		case 'C': val = 15;    		break;
		case 'D': val = 20;    		break;
		case 'E': val = 25;    		break;
		case 'F': val = 30;    		break;
		case 'G': val = 35;    		break;
		case 'H': val = 40;    		break;
		case 'I': val = 45;    		break;
		case 'J': val = 50;    		break;
		case 'K': val = 55;    		break;
		case 'L': val = 60;    		break;
		case 'M': val = 65;    		break;
		case 'N': val = 70;    		break;
		case 'O': val = 75;    		break;
		case 'P': val = 80;    		break;
		case 'Q': val = 85;    		break;
		case 'R': val = 90;    		break;
		case 'S': val = 95;    		break;
		case 'T': val = 100;   		break;
		case 'U': val = 105;   		break;
		case 'V': val = 110;   		break;
		case 'W': val = 115;   		break;
		case 'X': val = 120;   		break;
		case 'Y': val = 125;   		break;
		case 'Z': val = 130;   		break;
		case 'a': val = 135;   		break;
		case 'b': val = 140;   		break;
		case 'c': val = 145;  		break;
		case 'd': val = 150;  		break;
		default: val = 0;
		}

		return val;
	}
	
	/* Conversion d'une valeur hexadecimale (chiffres 0-9 et a-f en minuscules,
	 * signe '-' eventuel) en entier, en parcourant la chaine de la fin vers le debut.
	 * Les autres caracteres sont ignores.
	 */	
	public static int convertFromHexToInt(String _hexVal)
	{
		// Scans from the last character, with coef as the current place value. coef advances only
		// on a digit, so skipped characters, uppercase letters included, do not shift later
		// digits. For "295": 5*1 + 9*16 + 2*256 = 661. An empty string gives 0.
		int idVal = _hexVal.length() - 1;
		boolean isNeg = false;
		int intVal = 0, coef = 1;
		
		char uNeg = '-';
		char u1 = '0', u2 = '1', u3 = '2', u4 = '3', u5 = '4', u6 = '5', u7 = '6', u8 = '7', u9 = '8', u10 = '9';
		char u11 = 'a', u12 = 'b', u13 = 'c', u14 = 'd', u15 = 'e', u16 = 'f';
		
		while(idVal >= 0)
		{
			 char u = _hexVal.charAt(idVal);
			
			    // A '-' anywhere in the text makes the whole result negative.
			    if(uNeg == u)
			    {
			    	isNeg = true;
			    }
			    else if(u1 == u)
			    {
			    	intVal +=(0 * coef);
			        coef *= 16;
			    }
			    else if(u2 == u)
			    {
			    	intVal += (1 * coef);
			        coef *= 16;
			    }
			    else if(u3 == u)
			    {
			    	intVal += (2 * coef);
			        coef *= 16;
			    }
			    else if(u4 == u)
			    {
			    	intVal +=(3 * coef);
			        coef *= 16;
			    }
			    else if(u5 == u)
			    {
			    	intVal += (4 * coef);
			        coef *= 16;
			    }
			    else if(u6 == u)
			    {
			    	intVal +=(5 * coef);
			        coef *= 16;
			    }
			    else if(u7 == u)
			    {
			    	intVal += (6 * coef);
			        coef *= 16;
			    }
			    else if(u8 == u)
			    {
			    	intVal += (7 * coef);
			        coef *= 16;
			    }
			    else if(u9 == u)
			    {
			    	intVal += (8 * coef);
			        coef *= 16;
			    }
			    else if(u10 == u)
			    {
			    	intVal += (9 * coef);
			        coef *= 16;
			    }
			    else if(u11 == u)
			    {
			    	intVal += (10 * coef);
			        coef *= 16;
			    }
			    else if(u12 == u)
			    {
			    	intVal += (11 * coef);
			        coef *= 16;
			    }
			    else if(u13 == u)
			    {
			    	intVal += (12 * coef);
			        coef *= 16;
			    }
			    else if(u14 == u)
			    {
			    	intVal += (13 * coef);
			        coef *= 16;
			    }
			    else if(u15 == u)
			    {
			    	intVal += (14 * coef);
			        coef *= 16;
			    }
			    else if(u16 == u)
			    {
			    	intVal += (15 * coef);
			        coef *= 16;
			    }
			idVal--;
		}

	    // For eight-digit two's-complement text, the int sums wrap around to the negative value:
	    // "ffffff22" yields -222 with no '-' present.
	    if(isNeg)
	    {
	    	intVal = 0-intVal;
	    }
		
	    return intVal;		
	}	
}
