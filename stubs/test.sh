#!/usr/bin/env bash
# Builds the SDK and runs all tests.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B test
