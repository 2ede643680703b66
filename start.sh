#!/bin/bash
# Starts one section (default Audio471659) under Robolectric and prints what its screen shows.
cd "$(dirname "$0")"
bash test.sh -Dtest=SectionStart -Dsection="${1:-Audio471659}" -DtrimStackTrace=false
