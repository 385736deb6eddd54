/*
 * Holds a device address with a label and its successor address, computed once in the constructor,
 * and offers static helpers that add one to an address and test whether an address or its
 * successor is registered in a map.
 */
package app.ble;

import java.util.HashMap;

public class MacAddress {

    private String label;
    private String address;

    private String nextAddress;

    public MacAddress(String address, String label){

        this.address=address;
        this.label=label;

        this.nextAddress=incrementMacAddress(address);
    }

    // Returns the address that follows the given one, as XX:XX:XX:XX:XX:XX
    public static String incrementMacAddress(String s){

        s=s.replace(":","");

        Long a=Long.parseLong(s.replace(":",""), 16);

        a++;

        StringBuilder sb = new StringBuilder();

        String hex = Long.toHexString(a).toUpperCase();
        while (hex.length() < 12) {
            hex = "0" + hex;
        }
        char[] chars = hex.toCharArray();

        int i = 0;
        for ( char aChar: chars ) {
            sb.append(aChar);
            if ( i > 0 &&
                    i < 10 &&
                    i % 2 == 1)
                sb.append(":");

            i++;
        }

        return sb.toString();

    }

    /**
     * Performs exactly the same steps as incrementMacAddress, so both return the same string for
     * any input.
     */
    public static String incrementMacAddressCopy(String s){

        s=s.replace(":","");

        Long a=Long.parseLong(s.replace(":",""), 16);

        a++;

        StringBuilder sb = new StringBuilder();

        String hex = Long.toHexString(a).toUpperCase();
        while (hex.length() < 12) {
            hex = "0" + hex;
        }
        char[] chars = hex.toCharArray();

        int i = 0;
        for ( char aChar: chars ) {
            sb.append(aChar);
            if ( i > 0 &&
                    i < 10 &&
                    i % 2 == 1)
                sb.append(":");

            i++;
        }

        return sb.toString();

    }

    public String getNextAddress(){
        return this.nextAddress;
    }

    /**
     * True when the address maps to true, otherwise when its successor does; an absent key counts
     * as false. Both computed successors are equal, so the nested checks test one key. Example:
     * with {"00:11:22:33:44:56": true}, "00:11:22:33:44:55" is listed. Successor keys must be
     * upper case with colons to match.
     */
    public static boolean isListed(HashMap<String, Boolean> registeredDevices, String address){


        String s1=MacAddress.incrementMacAddress(address);
        String s2=MacAddress.incrementMacAddressCopy(address);

        if(registeredDevices.containsKey(address) && registeredDevices.get(address)){
            return true;
        }
        if((!registeredDevices.containsKey(s2)) || !registeredDevices.get(s2)){

            if((!registeredDevices.containsKey(s1)) || !registeredDevices.get(s1)){
                return false;
            }else{
                return true;
            }
        }


        return true;
    }
}
