#!/usr/bin/env bash
# Makes the card images of the card stand-in (stubs.card.VirtualCard) in the current folder:
#   card.p12    "Identity" (digitalSignature, keyEncipherment) and "Encryption" (keyEncipherment)
#   nosign.p12  "Encryption" only: no certificate allows digital signatures
# The store password is the card's PIN from the properties file given as $1.
set -eu
pin=$(sed -n 's/^pin=//p' "$1")
key() { # image alias key-usage
  keytool -genkeypair -keystore "$1" -storetype PKCS12 -storepass "$pin" -keypass "$pin" \
    -alias "$2" -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$2, O=Virtual Card Works" \
    -ext "KeyUsage=$3"
}
rm -f card.p12 nosign.p12
key card.p12 Identity digitalSignature,keyEncipherment
key card.p12 Encryption keyEncipherment
key nosign.p12 Encryption keyEncipherment
