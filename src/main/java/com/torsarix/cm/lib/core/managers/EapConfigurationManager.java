/*
 * Builds a WifiConfiguration for a WPA/WPA2-Enterprise (802.1X EAP) network from an SSID,
 * credentials, an EAP method code and a phase-2 method code. getWifiConfiguration picks the path
 * by platform level. From Jelly Bean MR2 on, it fills a public WifiEnterpriseConfig; on older
 * releases it reaches the per-network enterprise fields through reflection. Both paths set the
 * same key management, cipher and protocol bits and the same anonymous identity, and both map
 * unknown codes to TTLS and MSCHAPV2. The result is only returned, not added to the system.
 */
package com.torsarix.cm.lib.core.managers;

import android.annotation.TargetApi;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EapConfigurationManager {

	/**
	 * Codes accepted for phase2Method; any other value falls back to MSCHAPV2.
	 */
	public static final int ENTERPRISE_PHASE2_PAP = 1;
	public static final int ENTERPRISE_PHASE2_MSCHAP = 2;
	public static final int ENTERPRISE_PHASE2_MSCHAPV2 = 3;
	/**
	 * Codes accepted for eapType; any other value falls back to TTLS. AKA2 is written as the
	 * string AKA2 on the reflection path but becomes Eap.AKA on the newer API.
	 */
	public static final int ENTERPRISE_EAP_AKA = 23;
	public static final int ENTERPRISE_EAP_AKA2 = 50;
	public static final int ENTERPRISE_EAP_SIM = 18;
	public static final int ENTERPRISE_EAP_TTLS = 21;

    /**
     * Set as the anonymous (outer) identity on both paths.
     */
    private static final String ENTERPRISE_ANON_IDENT = "anonymous";

    /**
     * The declared reflection exceptions can only come from the pre-API-18 path. The SSID is
     * stored as given, so callers add the double quotes Android expects around a plain network
     * name.
     */
    public static WifiConfiguration getWifiConfiguration(String SSID,
                                                         String identity,
                                                         String password,
                                                         int priority,
                                                         boolean hiddenSSID,
                                                         int eapType,
                                                         int phase2Method)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return postEAPConfig(SSID, identity, password, priority, hiddenSSID, eapType, phase2Method);
        } else {
            return preEAPConfig(SSID, identity, password, priority, hiddenSSID, eapType, phase2Method);
        }
    }

    /**
     * Older-platform path: the enterprise settings live in non-public-API WifiConfiguration fields
     * whose values are EnterpriseField objects changed through a setValue method, so the class,
     * fields and method are all looked up by name at run time.
     */
    private static WifiConfiguration preEAPConfig(String SSID,
                                          String identity,
                                          String password,
                                          int priority,
                                          boolean hiddenSSID,
                                          int eapType,
                                          int phase2Method)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        WifiConfiguration selectedConfig = new WifiConfiguration();

        selectedConfig.SSID = SSID;
        selectedConfig.priority = priority;
        selectedConfig.hiddenSSID = hiddenSSID;
        // Each bit set is cleared first so only the listed values remain: WPA-EAP and 802.1X key
        // management, TKIP, CCMP, WEP40 and WEP104 group ciphers, CCMP and TKIP pairwise ciphers,
        // and both RSN and WPA protocols.
        selectedConfig.allowedKeyManagement.clear();
        selectedConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        selectedConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        selectedConfig.allowedGroupCiphers.clear();
        selectedConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        selectedConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        selectedConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        selectedConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        selectedConfig.allowedPairwiseCiphers.clear();
        selectedConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        selectedConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        selectedConfig.allowedProtocols.clear();
        selectedConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN); 		// WPA2
        selectedConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);			// WPA1


        Field wcefAnonymousId = null,
                wcefCaCert = null,
                wcefEap = null,
                wcefIdentity = null,
                wcefPassword = null,
                wcefPhase2 = null;

        // If the nested EnterpriseField class is not among WifiConfiguration's public member
        // classes, every enterprise step below is skipped. The config then carries only the SSID,
        // priority, hidden flag and cipher settings.
        Class ecEnumtype = null;
        Class wcStruct = WifiConfiguration.class;
        Class wcClasses[] = wcStruct.getClasses();

        for (Class wcClass : wcClasses) {
            if (wcClass.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField")) {
                ecEnumtype = wcClass;
                break;
            }
        }
        boolean noEnterpriseFieldType = false;
        if (ecEnumtype == null) {
            noEnterpriseFieldType = true;
        }

        // Matches public fields by name. Later, get(selectedConfig) reads each field's value in
        // this config, and setValue is invoked on that value.
        Field[] wcefFields = WifiConfiguration.class.getFields();
        for (Field wcefField : wcefFields) {
            if (wcefField.getName().equals("anonymous_identity")) {
                wcefAnonymousId = wcefField;
            } else if (wcefField.getName().equals("ca_cert")) {
                wcefCaCert = wcefField;
            } else if (wcefField.getName().equals("eap")) {
                wcefEap = wcefField;
            } else if (wcefField.getName().equals("identity")) {
                wcefIdentity = wcefField;
            } else if (wcefField.getName().equals("password")) {
                wcefPassword = wcefField;
            } else if (wcefField.getName().equals("phase2")) {
                wcefPhase2 = wcefField;
            }
        }

        Method wcefSetValue = null;

        // With no break, the last method named setValue wins.
        if (!noEnterpriseFieldType) {
            Method[] wcMethods = ecEnumtype.getMethods();
            for (Method m : wcMethods) {
                if (m.getName().trim().equals("setValue")) {
                    wcefSetValue = m;
                }
            }
        }

        if (!noEnterpriseFieldType) {
            // Example: eapType 18 writes SIM, and an unknown code such as 99 writes TTLS.
            switch (eapType) {
                case ENTERPRISE_EAP_AKA:
                    wcefSetValue.invoke(wcefEap.get(selectedConfig), "AKA");
                    break;
                case ENTERPRISE_EAP_SIM:
                    wcefSetValue.invoke(wcefEap.get(selectedConfig), "SIM");
                    break;
                case ENTERPRISE_EAP_TTLS:
                    wcefSetValue.invoke(wcefEap.get(selectedConfig), "TTLS");
                    break;
                case ENTERPRISE_EAP_AKA2:
                    wcefSetValue.invoke(wcefEap.get(selectedConfig), "AKA2");
                    break;
                default:
                    wcefSetValue.invoke(wcefEap.get(selectedConfig), "TTLS");
                    break;
            }
        }

        if (!noEnterpriseFieldType) {
            // Example: phase2Method 1 writes auth=PAP, and 0 falls to the default auth=MSCHAPV2.
            switch (phase2Method) {
                case ENTERPRISE_PHASE2_MSCHAPV2:
                    wcefSetValue.invoke(wcefPhase2.get(selectedConfig), "auth=MSCHAPV2");
                    break;
                case ENTERPRISE_PHASE2_MSCHAP:
                    wcefSetValue.invoke(wcefPhase2.get(selectedConfig), "auth=MSCHAP");
                    break;
                case ENTERPRISE_PHASE2_PAP:
                    wcefSetValue.invoke(wcefPhase2.get(selectedConfig), "auth=PAP");
                    break;
                default:
                    wcefSetValue.invoke(wcefPhase2.get(selectedConfig), "auth=MSCHAPV2");
                    break;
            }
        }


        if (!noEnterpriseFieldType) {
            wcefSetValue.invoke(wcefAnonymousId.get(selectedConfig), ENTERPRISE_ANON_IDENT);
        }

        if (!noEnterpriseFieldType) {
            wcefSetValue.invoke(wcefCaCert.get(selectedConfig), "");
        }

        if (!noEnterpriseFieldType) {
            wcefSetValue.invoke(wcefIdentity.get(selectedConfig), identity);
        }

        if (!noEnterpriseFieldType) {
            wcefSetValue.invoke(wcefPassword.get(selectedConfig), password);
        }

        return selectedConfig;
    }

    /**
     * Uses the same bit sets as the reflection path, with the EAP method, phase 2, identity,
     * password and anonymous identity carried by a WifiEnterpriseConfig attached to the config. No
     * CA certificate is set here.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static WifiConfiguration postEAPConfig(String SSID,
                                                   String identity,
                                                   String password,
                                                   int priority,
                                                   boolean hiddenSSID,
                                                   int eapType,
                                                   int phase2Method) {

        WifiConfiguration selectedConfig = new WifiConfiguration();

        selectedConfig.SSID = SSID;
        selectedConfig.priority = priority;
        selectedConfig.hiddenSSID = hiddenSSID;
        selectedConfig.allowedKeyManagement.clear();
        selectedConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        selectedConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        selectedConfig.allowedGroupCiphers.clear();
        selectedConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        selectedConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        selectedConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        selectedConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        selectedConfig.allowedPairwiseCiphers.clear();
        selectedConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        selectedConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        selectedConfig.allowedProtocols.clear();
        selectedConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN); 		// WPA2
        selectedConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);			// WPA1

        WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();

        // Example: eapType 50 with phase2Method 3 yields Eap.AKA with Phase2.MSCHAPV2.
        switch (eapType) {
            case ENTERPRISE_EAP_AKA:
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.AKA);
                break;
            case ENTERPRISE_EAP_SIM:
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.SIM);
                break;
            case ENTERPRISE_EAP_TTLS:
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
                break;
            case ENTERPRISE_EAP_AKA2:
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.AKA);
                break;
            default:
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
                break;
        }

        switch (phase2Method) {
            case ENTERPRISE_PHASE2_MSCHAPV2:
                enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
                break;
            case ENTERPRISE_PHASE2_MSCHAP:
                enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAP);
                break;
            case ENTERPRISE_PHASE2_PAP:
                enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);
                break;
            default:
                enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
                break;
        }


        // Credentials are stored on the enterprise object, not on WifiConfiguration itself, and
        // that object is attached only after it is fully filled.
        enterpriseConfig.setIdentity(identity);
        enterpriseConfig.setPassword(password);

        enterpriseConfig.setAnonymousIdentity(ENTERPRISE_ANON_IDENT);

        selectedConfig.enterpriseConfig =  enterpriseConfig;
        return selectedConfig;

    }

	
}
