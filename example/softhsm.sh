#!/bin/sh
# Makes a SoftHSM2 token "demo" (PIN 1234) that holds one RSA key and its certificate.
# SOFTHSM2_CONF names the SoftHSM2 config this writes (default target/softhsm/softhsm2.conf);
# the token is kept in the folder beside it. Run from the project's root.
set -e
export SOFTHSM2_CONF="${SOFTHSM2_CONF:-$PWD/target/softhsm/softhsm2.conf}"
dir=$(dirname "$SOFTHSM2_CONF")
rm -rf "$dir"
mkdir -p "$dir/tokens"
echo "directories.tokendir = $dir/tokens" > "$SOFTHSM2_CONF"
softhsm2-util --init-token --free --label demo --pin 1234 --so-pin 5678
keytool -genkeypair -keyalg RSA -alias token -dname CN=Token -validity 365 \
	-keystore "$dir/key.p12" -storetype PKCS12 -storepass secret
keytool -importkeystore -noprompt -srckeystore "$dir/key.p12" -srcstoretype PKCS12 -srcstorepass secret \
	-destkeystore NONE -deststoretype PKCS11 -providerclass sun.security.pkcs11.SunPKCS11 \
	-providerarg example/softhsm.cfg -deststorepass 1234
