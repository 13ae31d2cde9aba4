#!/bin/sh
# Stand-ins for the card reader and the card's PKCS#11 driver (see README): Debian's pcscd with
# the virtual reader of vsmartcard-vpcd, and SoftHSM2 linked at CertumCard's Linux driver path,
# holding one token (PIN 1234) with an RSA key and its self-signed certificate, and a trusted CA
# certificate without a key, as on a real card.
# Run as root; safe to run twice (the token is made anew).
set -e
missing=""
for package in pcscd vsmartcard-vpcd softhsm2 opensc gnutls-bin openssl; do
	dpkg -s "$package" >/dev/null 2>&1 || missing="$missing $package"
done
if [ -n "$missing" ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
fi
pgrep -x pcscd >/dev/null || pcscd

LIB=/usr/lib/softhsm/libsofthsm2.so
TOKEN=usos-sign
PIN=1234
SO_PIN=12345678
softhsm2-util --delete-token --token "$TOKEN" >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label "$TOKEN" --so-pin "$SO_PIN" --pin "$PIN" >/dev/null
dir=$(mktemp -d)
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=USOS SIGN test" \
	-keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in "$dir/key.pem" -out "$dir/key.p8"
openssl x509 -in "$dir/cert.pem" -outform DER -out "$dir/cert.der"
softhsm2-util --import "$dir/key.p8" --token "$TOKEN" --label signer --id 01 --pin "$PIN" >/dev/null
pkcs11-tool --module "$LIB" --token-label "$TOKEN" --login --pin "$PIN" \
	--write-object "$dir/cert.der" --type cert --id 01 --label signer >/dev/null
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=USOS SIGN CA" \
	-addext basicConstraints=critical,CA:TRUE -keyout "$dir/ca-key.pem" -out "$dir/ca.pem" 2>/dev/null
GNUTLS_SO_PIN="$SO_PIN" p11tool --provider "$LIB" --so-login --mark-ca --mark-trusted --write \
	--load-certificate "$dir/ca.pem" --label "USOS SIGN CA" "pkcs11:token=$TOKEN" >/dev/null
rm -r "$dir"
mkdir -p /usr/local/lib/Unizeto
ln -sf "$LIB" /usr/local/lib/Unizeto/libcryptoCertum3PKCS.so
