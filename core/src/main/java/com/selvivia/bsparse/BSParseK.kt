package com.selvivia.bsparse

class BSParseK
