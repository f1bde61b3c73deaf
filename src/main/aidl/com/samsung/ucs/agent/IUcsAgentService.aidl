package com.samsung.ucs.agent;

import android.os.Bundle;

/**
 * Calls of the platform's credential service into the credential-storage agent.
 */
interface IUcsAgentService {
    byte[] getCertificateChain(String alias, in Bundle property);
    byte[] sign(String alias, in byte[] data, String algo, in Bundle property);
    byte[] decrypt(String alias, in byte[] data, String algo, in Bundle extraParams);
    boolean setCertificateChain(String alias, in byte[] certChain, in Bundle property);
    boolean delete(String alias, in Bundle property);
    boolean resetUser(int userId);
    boolean resetUid(int uid);
    boolean containsAlias(String alias, int keyType, int userId);
    byte[] processCommand(in byte[] command, in Bundle inputData, int fd);
    byte[] generateKeyPair(String alias, String algo, int keySize, in Bundle extraParams);
    boolean importKeyPair(String alias, in byte[] keyBlob, in byte[] certChain, in Bundle property);
    byte[] generateSecureRandom(int numbytes, in byte[] seeds, in Bundle property);
    Bundle verifyPin(String password);
    Bundle verifyPuk(String puk, String password);
    int verifyPassword(String password);
    Bundle getStatus();
    int notifyChange(int type, in Bundle bundle);
    int configureCredentialStoragePlugin(int adminUid, in Bundle config, int ver);
    Bundle getCredentialStoragePluginConfiguration(int adminUid);
    int setPackageSetting(int adminUid, String callingPackage, String targetPackage, in Bundle config);
    Bundle getPackageSetting(int adminUid, String callingPackage, String targetPackage, in Bundle config);
    byte[] generateDek(boolean reEncrypt);
    byte[] getDek();
    byte[] unwrapDek(in byte[] dek);
    String[] saw(in Bundle property);
    byte[] generateKeyguardPassword();
}
