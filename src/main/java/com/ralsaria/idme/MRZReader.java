/*
 * Parses OCR-read MRZ lines into fields on the shared IDme object. isCard picks the card layout
 * (three 30-character lines) or the passport layout (two 44-character lines). read takes each
 * field by 1-based inclusive positions through extractors that patch O/0 and '<' mix-ups, and
 * getDocNumber tries O/0 swaps until its check digit matches. checksum results then set
 * mrzkeyValid and compositeCheckDigitValid, and read logs problems through idme.debug instead of
 * throwing.
 */
package com.ralsaria.idme;

import android.util.Log;

public class MRZReader {

    final String TAG = "MRZReader";
    boolean isCard = false;
    IDme idme;

    public MRZReader(IDme idme0, boolean isCard) {
        this.isCard = isCard;
        idme = idme0;
    }

    /**
     * Digits count as 0-9, A-Z as 10-35, and anything else, including '<', as 0. Weights 7, 3, 1
     * repeat by position, and the sum is taken modulo 10. For "520727" the running value goes 5,
     * 1, 1, 0, 6, 3, giving "3"; an empty string gives "0".
     */
    public static String checksum(String data){
        int value = 0;
        for (int i = 0; i < data.length(); i++) {
            int c = 0;
            switch (data.charAt(i)) {
                case '0':
                    break;
                case '1':
                    c=1;
                    break;
                case '2':
                    c = 2;
                    break;
                case '3':
                    c = 3;
                    break;
                case '4':
                    c = 4;
                    break;
                case '5':
                    c = 5;
                    break;
                case '6':
                    c = 6;
                    break;
                case '7':
                    c = 7;
                    break;
                case '8':
                    c = 8;
                    break;
                case '9':
                    c = 9;
                    break;
                case 'A':
                    c = 10;
                    break;
                case 'B':
                    c = 11;
                    break;
                case 'C':
                    c = 12;
                    break;
                case 'D':
                    c = 13;
                    break;
                case 'E':
                    c = 14;
                    break;
                case 'F':
                    c = 15;
                    break;
                case 'G':
                    c = 16;
                    break;
                case 'H':
                    c = 17;
                    break;
                case 'I':
                    c = 18;
                    break;
                case 'J':
                    c = 19;
                    break;
                case 'K':
                    c = 20;
                    break;
                case 'L':
                    c = 21;
                    break;
                case 'M':
                    c = 22;
                    break;
                case 'N':
                    c = 23;
                    break;
                case 'O':
                    c = 24;
                    break;
                case 'P':
                    c = 25;
                    break;
                case 'Q':
                    c = 26;
                    break;
                case 'R':
                    c = 27;
                    break;
                case 'S':
                    c = 28;
                    break;
                case 'T':
                    c = 29;
                    break;
                case 'U':
                    c = 30;
                    break;
                case 'V':
                    c = 31;
                    break;
                case 'W':
                    c = 32;
                    break;
                case 'X':
                    c = 33;
                    break;
                case 'Y':
                    c = 34;
                    break;
                case 'Z':
                    c = 35;
                    break;
            }
            int weight = ((i%3) == 0)? 7 : ((i%3)==1)?3:1;
            // Reducing at each step keeps value in 0-9, so long input cannot overflow.
            value = (value + c * weight)%10;
        }
        value %= 10;
        return "" + value;
    }

    /**
     * Returns positions from..to of s (1-based, inclusive) as soon as their checksum equals check.
     * Otherwise, for each j from the field length down to 0, a '0' at field offset k ≤ j becomes
     * 'O' and an 'O' at k > j becomes '0'. A 9-character field gives 10 candidates; if none
     * matches, the j = 0 candidate is returned, so read's checksum test on it fails and
     * mrzkeyValid comes out false.
     */
    private String getDocNumber(String s, int from, int to, String check){
        int from1 = from-1;
        String res = "";
        for (int i = from1; i <= to-1 ; i++) {
            try {
                res += s.charAt(i);
            } catch (IndexOutOfBoundsException e){
                idme.debug("IndexOutOfBounds while getting DocNumber from String: " + s);
            }
        }

        if (checksum(res).equals(check)) {
            return res;
        }

        // Try swapping O and 0: positions up to j get '0' -> 'O', positions after j get 'O' -> '0'
        for (int j = (to-from+1); j >= 0; j--) {
            int k = 0;
            res = "";
            for (int i = from1; i <= to - 1; i++, k++) {
                try {
                    char c = s.charAt(i);
                    if ((c == 'O') && (k > j)) res += "0";
                    else if ((c == '0') && (k <= j)) res += "O";
                    else res += c;
                } catch (IndexOutOfBoundsException e){
                    idme.debug("IndexOutOfBounds while getting DocNumber from String: " + s);
                }
            }
            if (checksum(res).equals(check)) {
                return res;
            }
        }

        return res;
    }

    /**
     * Searches from 0-based index from + 1 and returns the hit as a 1-based position, or -1, so
     * given a 1-based position p it skips the character right after p. getIndex("<", "AB<<C", 0)
     * searches from index 1 and returns 3.
     */
    private int getIndex(String subs, String s,int from) {
        int k = s.indexOf(subs, ++from);
        if (k == -1) return -1;
        return k + 1;
    }

    private String getNeutral(String s, int from, int to){
        String res = "";
        int from1 = from - 1;
        for (int i = from1; i <= to-1; i++) {
            if (i >= s.length()) {
                break;
            }
            try {
                res += s.charAt(i);
            } catch (IndexOutOfBoundsException e){
                idme.debug("IndexOutOfBounds while getting Neutral from String: " + s);
            }
        }
        return res;
    }

    /**
     * Reads 'O' and the '<' filler as '0', so an unfilled check digit counts as 0. Stops at the
     * end of s; a null s throws into read's catch.
     */
    private String getNumber(String s, int from, int to){
        String res = "";
        for (int i = from-1; i <= to-1; i++) {
            if (i >= s.length()) {
                break;
            }
            try {
                char c = s.charAt(i);
                if (c == 'O') res += "0";
                else if (c == '<') res += "0";
                else res += c;
            } catch (IndexOutOfBoundsException e){
                idme.debug("IndexOutOfBounds while getting Number from String: " + s);
            }
        }
        return res;
    }

    /**
     * Reads '0' as 'O' and '<' as a space, so "ERIKA<ANNA" becomes "ERIKA ANNA"; a null line gives
     * "".
     */
    private String getText(String s, int from, int to){
        String res = "";
        if (s == null) return "";
        for (int i = from-1; i <= to-1; i++) {
            if (i >= s.length()) {
                break;
            }
            try {
                char c = s.charAt(i);
                if (c == '0') res += "O";
                else if (c == '<') res += " ";
                else res += c;
            } catch (IndexOutOfBoundsException e){
                idme.debug("IndexOutOfBounds while getting Text from String: " + s);
            }
        }
        return res;
    }

    /**
     * Both layouts take issuingState from mrz0 3-5. Card: number is mrz0 6-14 (check 15); on mrz1,
     * birth is 1-6 (check 7), expiry 9-14 (check 15), nationality 16-18. Passport, all on mrz1:
     * number 1-9 (check 10), nationality 11-13, birth 14-19 (check 20), expiry 22-27 (check 28).
     */
    public void read(String mrz0, String mrz1, String mrz2) {

        String checkNumber = "";
        String checkBirth = "";
        String checkExpiry = "";
        String neutral0 = "";
        String neutral1 = "";
        String checkCard = "";
        String names = "";
        String firstnames = "";

        try {

            // This only logs. With a null third line the name search below throws, so names,
            // givenNames and both validity flags are left unchanged.
            if (isCard && (mrz2 == null)) {
                idme.debug("MRZ has only 2 lines but should be a card?");
            }
            idme.issuingState = getText(mrz0, 3, 5);
            if (isCard) idme.nationality = getText(mrz1, 16, 18);
            else idme.nationality = getText(mrz1, 11, 13);
            if (isCard) checkNumber = getNumber(mrz0, 15, 15);
            else checkNumber = getNumber(mrz1, 10, 10);
            idme.documentNumber = (isCard) ? getDocNumber(mrz0, 6, 14, checkNumber) : getDocNumber(mrz1, 1, 9, checkNumber);
            if (isCard) checkBirth = getNumber(mrz1, 7, 7);
            else checkBirth = getNumber(mrz1, 20, 20);
            idme.birthDate = (isCard) ? getNumber(mrz1, 1, 6) : getNumber(mrz1, 14, 19);
            idme.expirationDate = (isCard) ? getNumber(mrz1, 9, 14) : getNumber(mrz1, 22, 27);
            if (isCard) {
                //Handle Name: surname ends at "<<", given names follow
                int j0 = getIndex("<",mrz2,0);
                if (j0 != -1) {
                    // A '<' followed by a letter joins surname parts; the search goes on after
                    // that letter, which may be the only one of its part.
                    while (j0 < mrz2.length() - 1 && mrz2.charAt(j0) != '<')
                        j0 = getIndex("<", mrz2, j0);
                    // j0 is now the 1-based position of the first '<' of a "<<" pair. For
                    // "MUSTERMANN<<ERIKA<ANNA<<<" it is 11, giving the surname MUSTERMANN. The
                    // step below moves j0 to 13 and the search finds 18; since a letter follows,
                    // one more part is taken (j1 = 23), giving "ERIKA ANNA". At most two
                    // given-name parts are kept.
                    names = getText(mrz2, 1, j0 - 1);
                    j0 += 2;
                    int j1 = getIndex("<", mrz2, j0 - 1);
                    if (j1 < mrz2.length() - 1 && mrz2.charAt(j1) != '<') {
                        j1 = getIndex("<", mrz2, j1);
                    }
                    String givenName = getText(mrz2, j0, j1 - 1);
                    firstnames = givenName;
                }
            }
            else {
                //Handle Name: surname ends at "<<", given names follow
                int j0 = getIndex("<",mrz0,5);
                while (j0 < mrz0.length()-1 && mrz0.charAt(j0) != '<') j0 = getIndex("<",mrz0,j0);
                // Passport names start at position 6 of the first line; the search above began at
                // 1-based 7, and the same surname and given-name steps follow.
                names = getText(mrz0, 6, j0-1);
                j0 += 2;
                int j1 = getIndex("<",mrz0,j0 - 1);
                if (j1 < mrz0.length()-1 && mrz0.charAt(j1) != '<') {
                    j1 = getIndex("<", mrz0, j1);
                }
                String givenName = getText(mrz0, j0, j1-1);
                firstnames = givenName;
            }
            idme.names = names;
            idme.givenNames = firstnames;

            if (isCard)
                checkExpiry = getNumber(mrz1, 15, 15);
            else
                checkExpiry = getNumber(mrz1, 28, 28);

            if (isCard)
                checkCard = getNumber(mrz1, 30, 30);
            else
                checkCard = getNumber(mrz1, 44, 44);

            Boolean checkNumberB = checksum(idme.documentNumber).equals(checkNumber);
            Boolean checkBirthB = checksum(idme.birthDate).equals(checkBirth);
            Boolean checkExpiryB = checksum(idme.expirationDate).equals(checkExpiry);
            // These checks use the stored values, so a document number repaired by getDocNumber is
            // tested as repaired.
            idme.mrzkeyValid = checkNumberB && checkBirthB && checkExpiryB;

            // Card optional data is mrz0 16-30 and mrz1 19-29; passports use mrz1 29-42 plus its
            // check digit at 43.
            if (isCard)
                neutral0 = getNeutral(mrz0, 16, 30);

            if (isCard)
                neutral1 = getNeutral(mrz1, 19, 29);
            else
                neutral1 = getNeutral(mrz1, 29, 42);

            String check2 = (isCard) ? "<" :  getNumber(mrz1, 43, 43);

            // The composite digit is compared below with mrz1 position 30 on cards or 44 on
            // passports.
            String composite = (isCard) ?
                    idme.documentNumber + checkNumber + neutral0 + idme.birthDate + checkBirth + idme.expirationDate + checkExpiry + neutral1 :
                    idme.documentNumber + checkNumber + idme.birthDate + checkBirth + idme.expirationDate + checkExpiry + neutral1 + check2;
            composite = checksum(composite);
            idme.compositeCheckDigitValid = composite.equals(checkCard);

        } catch (Exception e){
            idme.debug("Exception while reading MRZ:" + e.getMessage());
            idme.debug(Log.getStackTraceString(e));
        }

    }

}
