package com.zalvevex.files.contract
