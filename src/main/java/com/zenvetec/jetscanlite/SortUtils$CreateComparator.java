package com.zenvetec.jetscanlite;
