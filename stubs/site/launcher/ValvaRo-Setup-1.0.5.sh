#!/bin/sh
# Installer stand-in, served by the API and site stand-in (stubs/ApiServer.java).
echo "Installation de ValvaRo 1.0.5..."
